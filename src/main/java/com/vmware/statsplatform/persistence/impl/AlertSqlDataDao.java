/*
 * Reads and writes rows of the alert table through Spring JdbcTemplate and
 * NamedParameterJdbcTemplate, both obtained from BasicSqlDao along with the converter used on IDs
 * and owners before binding. Writes cover single and batch inserts, full-row updates,
 * cancellation, moving alerts between resources, and several kinds of deletes. Reads map rows with
 * AlertRowMapper or other row mappers, or run count and ID queries, some built by callers with
 * named parameters. Every public method times its database call in wall-clock milliseconds and
 * reports it under a fixed label to statsCollector when one has been set.
 */
package com.vmware.statsplatform.persistence.impl;

import com.integrien.alive.common.util.CommonConstants;
import com.vmware.statsplatform.persistence.PersistenceService;
import com.vmware.statsplatform.persistence.alert.AlertDataForGroupByTime;
import com.vmware.statsplatform.persistence.alert.AlertDataSqlImpl;
import com.vmware.statsplatform.persistence.alert.AlertGroupData;
import com.vmware.statsplatform.persistence.filter.FilterUtil;
import com.vmware.statsplatform.persistence.monitoring.ISqlStatistics;
import com.vmware.statsplatform.persistence.util.HVMUtils;
import com.vmware.vcops.platform.common.ObjectType;
import com.vmware.vcops.platform.common.XDBDocumentID;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.BatchPreparedStatementSetter;
import org.springframework.jdbc.core.PreparedStatementSetter;

public class AlertSqlDataDao extends BasicSqlDao {
    private static Logger logger = LoggerFactory.getLogger(AlertSqlDataDao.class);

    /**
     * Optional; each method checks it for null before reporting, so the DAO works without it and
     * just records no timings.
     */
    protected ISqlStatistics statsCollector;

    public void setStatsCollector(ISqlStatistics statsCollector) {
        this.statsCollector = statsCollector;
    }

    public AlertSqlDataDao() {

    }


    /**
     * 17 placeholders whose order defines the binding order used by both insert and batchInsert;
     * adding or moving a column means changing all three together.
     */
    static String INSERT_SQL = "INSERT INTO alert ( \n" +
            " alert_id, resource_id, criticality, info, start_time_utc, \n" +
            " update_time_utc, cancel_time_utc, cancel_handled_time_utc, \n" +
            " alert_type, subtype, alert_def_id, impact, contributing_alarms, \n" +
            " state_history, alert_state, owner, suspend_until_utc ) \n" +
            " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

    /**
     * Passes boxed values in an Object array, so a null Long or Short field (such as an unset
     * cancel time) is bound by JdbcTemplate as SQL NULL. The alert ID and owner go through
     * converter first, as in every statement here that binds them.
     */
    public void insert(final AlertDataSqlImpl alert) {
        long begin = System.currentTimeMillis();
        getJdbcTemplate().update(INSERT_SQL, new Object[]{
                converter.convert(alert.getAlert_id()),
                alert.getResource_id(),
                alert.getCriticality(),
                alert.getInfo(),
                alert.getStart_time_utc(),
                alert.getUpdate_time_utc(),
                alert.getCancel_time_utc(),
                alert.getCancel_handled_time_utc(),
                alert.getAlert_type(),
                alert.getSubtype(),
                alert.getAlert_def_id(),
                alert.getImpact(),
                alert.getContributing_alarms(),
                alert.getState_history(),
                alert.getAlert_state(),
                converter.convert(alert.getOwner()),
                alert.getSuspend_until_utc()
        });

        // Duration covers only the database call; it is reported as "InsertAlert" when a collector
        // is present.
        long duration = System.currentTimeMillis() - begin;

        if (this.statsCollector != null) {
            statsCollector.addTransactionDuration(duration, "InsertAlert");
        }

    }

    /**
     * Sends one JDBC batch with one parameter set per list element; getBatchSize tells Spring how
     * many times to call setValues, with i running from 0 to size-1.
     */
    public void batchInsert(final List<AlertDataSqlImpl> alerts) {
        long begin = System.currentTimeMillis();
        getJdbcTemplate().batchUpdate(INSERT_SQL, new BatchPreparedStatementSetter() {
            public void setValues(PreparedStatement ps, int i) throws SQLException {
                AlertDataSqlImpl alert = alerts.get(i);
                // index starts at 1 (JDBC parameters are 1-based) and advances once per column, so
                // these calls must stay in INSERT_SQL column order.
                int index = 1;
                ps.setObject(index++, converter.convert(alert.getAlert_id()));
                ps.setInt(index++, alert.getResource_id());
                ps.setShort(index++, alert.getCriticality());
                ps.setString(index++, alert.getInfo());
                ps.setLong(index++, alert.getStart_time_utc());
                ps.setLong(index++, alert.getUpdate_time_utc());
                // Optional columns use the null-aware helpers, which bind an explicit typed NULL
                // instead of unboxing, so an open alert with no cancel time does not fail the
                // batch.
                setLong(index++, ps, alert.getCancel_time_utc());
                setLong(index++, ps, alert.getCancel_handled_time_utc());
                ps.setShort(index++, alert.getAlert_type());
                setShort(index++, ps, alert.getSubtype());
                ps.setString(index++, alert.getAlert_def_id());
                setShort(index++, ps, alert.getImpact());
                ps.setString(index++, alert.getContributing_alarms());
                ps.setString(index++, alert.getState_history());

                setShort(index++, ps, alert.getAlert_state());
                ps.setObject(index++, converter.convert(alert.getOwner()));
                setLong(index++, ps, alert.getSuspend_until_utc());
            }

            public int getBatchSize() {
                return alerts.size();
            }
        });

        long duration = System.currentTimeMillis() - begin;

        if (this.statsCollector != null) {
            statsCollector.addTransactionDuration(duration, "InsertAlertList");
        }


    }

    /**
     * Binds SMALLINT NULL when the value is absent, since PreparedStatement.setShort cannot take
     * null.
     */
    private void setShort(int index, PreparedStatement ps, Short aShort) throws SQLException {
        if (aShort != null) {
            ps.setShort(index, aShort);
        } else {
            ps.setNull(index, Types.SMALLINT);
        }
    }


    /**
     * Closes every still-open alert of one resource by copying its last update time into
     * cancel_time_utc; both 0 and NULL count as "not canceled".
     */
    static String UPDATE_BY_RESOURCE_PHASE1 = "UPDATE alert SET cancel_time_utc=update_time_utc\n" +
            "WHERE (cancel_time_utc=0 OR cancel_time_utc is NULL)\n" +
            "AND resource_id=?";
    /**
     * Moves every alert from one resource ID to another; the first placeholder is the new ID, the
     * second the old one.
     */
    static String UPDATE_BY_RESOURCE_PHASE2 = "UPDATE alert SET resource_id=? WHERE resource_id=?";

    /**
     * Reassigns the source resource's alerts to the target and records the time as
     * "UpdateByResource". It runs only the reassignment statement; cancellation of open alerts is
     * done separately through cancelForMerge.
     */
    public void updateByResource(Integer sourceResourceId, Integer targetResourceId) {
        long begin = System.currentTimeMillis();
        updateByResourcePhase2(sourceResourceId, targetResourceId);
        long duration = System.currentTimeMillis() - begin;

        if (this.statsCollector != null) {
            statsCollector.addTransactionDuration(duration, "UpdateByResource");
        }
    }

    private void updateByResourcePhase1(Integer sourceResourceId) {
        getJdbcTemplate().update(UPDATE_BY_RESOURCE_PHASE1, new Object[]{sourceResourceId});
    }

    private void updateByResourcePhase2(Integer sourceResourceId, Integer targetResourceId) {
        // Argument order is target then source, matching SET resource_id=? followed by WHERE
        // resource_id=?.
        getJdbcTemplate().update(UPDATE_BY_RESOURCE_PHASE2, new Object[]{targetResourceId, sourceResourceId});
    }


    /**
     * Runs the phase-one statement for a single resource, closing its open alerts at their own
     * update time.
     */
    public void cancelForMerge(Integer resourceId) {
        long begin = System.currentTimeMillis();
        updateByResourcePhase1(resourceId);
        long duration = System.currentTimeMillis() - begin;

        if (this.statsCollector != null) {
            statsCollector.addTransactionDuration(duration, "CancelForMerge");
        }

    }


    /**
     * The cancel time becomes the later of :cancelTime and update_time_utc. For example, update
     * 100 with cancelTime 80 gives 100, and update 50 with cancelTime 80 gives 80. Only alerts not
     * yet canceled (0 or NULL) are touched.
     */
    static String CANCEL_SQL = "UPDATE alert " +
            "SET cancel_time_utc= (" +
            " CASE " +
            " WHEN (update_time_utc <= :cancelTime) THEN :cancelTime " +
            "        ELSE update_time_utc " +
            " END " +
            ") " +
            "WHERE (cancel_time_utc=0" +
            " OR cancel_time_utc is NULL) AND alert_id in (:ids)";


    /**
     * Named parameters let Spring expand :ids into one placeholder per UUID and reuse :cancelTime
     * in both CASE positions. Already-canceled alerts in the list are skipped by the WHERE clause.
     */
    public void cancelAlerts(Collection<UUID> uuids, long cancelTime) {
        Map<String, Object> map = new HashMap<String, Object>();

        map.put("cancelTime", cancelTime);
        map.put("ids", converter.convertToUUIDs(uuids));

        long begin = System.currentTimeMillis();
        getNamedParameterJdbcTemplate().update(CANCEL_SQL, map);

        long duration = System.currentTimeMillis() - begin;

        if (this.statsCollector != null) {
            statsCollector.addTransactionDuration(duration, "CancelAlerts");
        }

    }

    /**
     * alert_id is the last placeholder because it sits in the WHERE clause; alert_id itself is
     * never changed by this statement.
     */
    static String UPDATE_SQL = "UPDATE alert SET \n" +
            " resource_id=?, criticality=?, info=?, start_time_utc=?, \n" +
            " update_time_utc=?, cancel_time_utc=?, cancel_handled_time_utc=?, \n" +
            " alert_type=?, subtype=?, alert_def_id=?, impact=?, contributing_alarms=?, \n" +
            " state_history=?, alert_state=?, owner=?, suspend_until_utc=? \n" +
            "WHERE alert_id=?";

    /**
     * Overwrites every column of the row with the given alert, including nulls. If no row has that
     * ID, nothing changes and no error is raised.
     */
    public void update(final AlertDataSqlImpl alert) {
        long begin = System.currentTimeMillis();
        getJdbcTemplate().update(UPDATE_SQL, new Object[]{
                        alert.getResource_id(),
                        alert.getCriticality(),
                        alert.getInfo(),
                        alert.getStart_time_utc(),
                        alert.getUpdate_time_utc(),
                        alert.getCancel_time_utc(),
                        alert.getCancel_handled_time_utc(),
                        alert.getAlert_type(),
                        alert.getSubtype(),
                        alert.getAlert_def_id(),
                        alert.getImpact(),
                        alert.getContributing_alarms(),
                        alert.getState_history(),
                        alert.getAlert_state(),
                        converter.convert(alert.getOwner()),
                        alert.getSuspend_until_utc(), converter.convert(alert.getAlert_id())
                }
        );
        long duration = System.currentTimeMillis() - begin;

        if (this.statsCollector != null) {
            statsCollector.addTransactionDuration(duration, "UpdateAlertById");
        }
    }

    static String DELETE_ALERT_SQL = "DELETE FROM alert WHERE alert_id=?";

    public boolean delete(String uuid) {
        long begin = System.currentTimeMillis();
        // True only when exactly one row was removed; an unknown ID yields false.
        boolean result = getJdbcTemplate().update(DELETE_ALERT_SQL, new Object[]{converter.convert(uuid)}) == 1;
        long duration = System.currentTimeMillis() - begin;

        if (this.statsCollector != null) {
            statsCollector.addTransactionDuration(duration, "TruncateAlertById");
        }

        return result;
    }

    static String DELETE_ALERT_LIST_SQL = "DELETE FROM alert where alert_id in (:ids)";

    /**
     * Returns the number of rows actually removed, which can be below the collection size when
     * some IDs do not exist.
     */
    public int deleteByIdCollection(final Collection<UUID> uuids) {
        long begin = System.currentTimeMillis();
        int result = getNamedParameterJdbcTemplate().update(DELETE_ALERT_LIST_SQL, Collections.singletonMap("ids", converter
                .convertToUUIDs(uuids)));
        long duration = System.currentTimeMillis() - begin;

        if (this.statsCollector != null) {
            statsCollector.addTransactionDuration(duration, "TruncateAlertsByIdList");
        }

        return result;

    }

    /**
     * Removes all rows with a plain DELETE, so it runs as an ordinary row delete within the
     * current transaction.
     */
    static String TRUNCATE_ALERT_SQL = "DELETE FROM alert";

    public void truncate() {
        long begin = System.currentTimeMillis();
        getJdbcTemplate().update(TRUNCATE_ALERT_SQL);

        long duration = System.currentTimeMillis() - begin;

        if (this.statsCollector != null) {
            statsCollector.addTransactionDuration(duration, "TruncateAlert");
        }

    }


    static String TRUNCATE_ALERT_BY_RESOURCE_SQL = "DELETE FROM alert WHERE resource_id=?";

    /**
     * Returns how many alerts the resource had, as the count of deleted rows.
     */
    public int truncateByResource(Integer resourceId) {
        long begin = System.currentTimeMillis();
        int result = getJdbcTemplate().update(TRUNCATE_ALERT_BY_RESOURCE_SQL, new Object[]{resourceId});

        long duration = System.currentTimeMillis() - begin;

        if (this.statsCollector != null) {
            statsCollector.addTransactionDuration(duration, "TruncateAlertsByResourceId");
        }

        return result;

    }


    /**
     * queryForObject throws EmptyResultDataAccessException when no row matches. That exception is
     * caught, so an unknown ID returns null while the timing is still recorded.
     */
    public AlertDataSqlImpl fetchById(XDBDocumentID id) {
        String sql = "SELECT * FROM alert WHERE alert_id = ?";

        long begin = System.currentTimeMillis();
        AlertDataSqlImpl alert = null;

        try {
            alert = getJdbcTemplate().queryForObject(sql, new Object[]{converter.convert(id.getUUID())},
                    new AlertRowMapper());
        } catch (EmptyResultDataAccessException e) {
            // do nothing for now.
        }

        long duration = System.currentTimeMillis() - begin;

        if (this.statsCollector != null) {
            statsCollector.addTransactionDuration(duration, "FetchAlertById");
        }


        return alert;
    }


    /**
     * The caller supplies SQL with named parameters matching the keys in vars; it must return
     * exactly one integer value.
     */
    public int queryCount(String countQuery, Map<String, Object> vars) {
        logger.debug("execute query: " + countQuery);

        long begin = System.currentTimeMillis();
        int result = getNamedParameterJdbcTemplate().queryForObject(countQuery, vars, Integer.class);
        long duration = System.currentTimeMillis() - begin;

        if (this.statsCollector != null) {
            statsCollector.addTransactionDuration(duration, "CountAlertsByQuery");
        }
        return result;
    }

    /**
     * The caller's query must select the columns AlertRowMapper reads by name, for example SELECT
     * * FROM alert with extra conditions.
     */
    public List<AlertDataSqlImpl> queryAlerts(String queryStr, Map<String, Object> vars) {
        logger.debug("execute query: " + queryStr);

        long begin = System.currentTimeMillis();

        List<AlertDataSqlImpl> result = getNamedParameterJdbcTemplate().query(queryStr, vars, new AlertRowMapper());

        long duration = System.currentTimeMillis() - begin;

        if (this.statsCollector != null) {
            statsCollector.addTransactionDuration(duration, "FetchAlertsByQuery");
        }

        return result;
    }

    /**
     * Same flow as queryAlerts but mapped by AlertForGroupByTimeRowMapper. Its timing uses the
     * same "FetchAlertsByQuery" label, so both show up together in the statistics.
     */
    public List<AlertDataForGroupByTime> queryAlertsForGroupByTime(String queryStr, Map<String, Object> vars) {
        logger.debug("execute query: " + queryStr);

        long begin = System.currentTimeMillis();

        List<AlertDataForGroupByTime> result = getNamedParameterJdbcTemplate().query(queryStr, vars, new AlertForGroupByTimeRowMapper());

        long duration = System.currentTimeMillis() - begin;

        if (this.statsCollector != null) {
            statsCollector.addTransactionDuration(duration, "FetchAlertsByQuery");
        }

        return result;
    }

    /**
     * Rows are mapped by AlertGroupRowMapper, so the query's columns must match what that mapper
     * reads.
     */
    public List<AlertGroupData> queryAlertGroups(String queryStr, Map<String, Object> vars) {
        logger.debug("execute query: " + queryStr);

        long begin = System.currentTimeMillis();

        List<AlertGroupData> result = getNamedParameterJdbcTemplate().query(queryStr, vars, new AlertGroupRowMapper());

        long duration = System.currentTimeMillis() - begin;

        if (this.statsCollector != null) {
            statsCollector.addTransactionDuration(duration, "FetchAlertGroupsByQuery");
        }

        return result;
    }

    static String GET_BY_RESOURCEID_SQL = "SELECT alert_id FROM alert where resource_id=? ";


    /**
     * Finds the alert IDs based on a resource ID.
     *
     * @param resourceId The resourceId
     * @return {@link List} of alert IDs.
     */
    public List<XDBDocumentID> getDocIdByResourceId(Integer resourceId) {
        // Stays null when the resource has no alerts, so callers get null rather than an empty
        // list.
        List<XDBDocumentID> result = null;

        long begin = System.currentTimeMillis();
        List<Map<String, Object>> rows = getJdbcTemplate().queryForList(GET_BY_RESOURCEID_SQL, new Object[]{resourceId});
        long duration = System.currentTimeMillis() - begin;

        if (this.statsCollector != null) {
            statsCollector.addTransactionDuration(duration, "FetchAlertsIdsByResourceId");
        }

        if (rows != null && rows.size() > 0) {
            result = new ArrayList<XDBDocumentID>(rows.size());
            for (Map<String, Object> row : rows) {
                // alert_id is read as text and wrapped as an ALERT-typed document ID.
                result.add(PersistenceService.createXDBDocumentID(ObjectType.ALERT, row.get("alert_id").toString()));
            }
        }

        return result;
    }



    /**
     * Uses the same SQL as getDocIdByResourceId but returns raw UUIDs. It also returns null for no
     * rows, and UUID.fromString throws IllegalArgumentException if a stored ID is not in UUID text
     * form.
     */
    public List<UUID> getByResourceId(Integer resourceId) {
        List<UUID> result = null;

        long begin = System.currentTimeMillis();
        List<Map<String, Object>> rows = getJdbcTemplate().queryForList(GET_BY_RESOURCEID_SQL, new Object[]{resourceId});
        long duration = System.currentTimeMillis() - begin;

        if (this.statsCollector != null) {
            statsCollector.addTransactionDuration(duration, "FetchAlertUuidsByResourceId");
        }

        if (rows != null && rows.size() > 0) {
            result = new ArrayList<UUID>(rows.size());
            for (Map<String, Object> row : rows) {
                result.add(UUID.fromString(row.get("alert_id").toString()));
            }
        }

        return result;
    }


    /**
     * Matches an alert of the resource if any of its start, cancel or update times falls in the
     * closed range. With a window of 100 to 200, an alert started at 50, updated at 150 and
     * canceled at 250 is returned through its update time.
     */
    static String GET_BY_ALERT_WINDOW_SQL = "select * from alert where resource_id = ? and  \n " +
            "((start_time_utc >= ? and start_time_utc <= ?) or  \n " +
            "(cancel_time_utc >= ? and cancel_time_utc <= ?) or  \n " +
            "(update_time_utc >= ? and update_time_utc <= ?))";


    public List<AlertDataSqlImpl> getAlertsInWindow(final Integer resourceIntId, final long startTime, final long endTime) {
        // The same startTime and endTime pair is bound three times, once for each timestamp range
        // in the SQL.
        PreparedStatementSetter pss = new PreparedStatementSetter() {
            public void setValues(PreparedStatement ps) throws SQLException {
                ps.setInt(1, resourceIntId);
                ps.setLong(2, startTime);
                ps.setLong(3, endTime);

                ps.setLong(4, startTime);
                ps.setLong(5, endTime);

                ps.setLong(6, startTime);
                ps.setLong(7, endTime);

            }
        };

        long begin = System.currentTimeMillis();

        List<AlertDataSqlImpl> result =
                getJdbcTemplate().query(GET_BY_ALERT_WINDOW_SQL, pss, new AlertRowMapper());

        long duration = System.currentTimeMillis() - begin;


        if (this.statsCollector != null) {
            statsCollector.addTransactionDuration(duration, "FetchAlertsByTimeWindow");
        }

        return result;

    }

    /**
     * Active means not canceled (0) or canceled at a time later than :current.
     */
    static String GET_ACTIVE_ALERT_SQL = "SELECT count(alert_id) from alert where " +
            "(cancel_time_utc=0 or cancel_time_utc >:current) ";

    /**
     * Counts active alerts across the given resources at the moment of the call; :current is
     * captured once, so both time checks use the same instant.
     */
    public Integer getCountsForActiveAlerts(Collection<Integer> resourceIds) {
        logger.debug("getActiveAlertCount resourceIds:" + resourceIds);

        Map<String, Object> paramMap = new HashMap<String, Object>();
        paramMap.put("current", System.currentTimeMillis());

        // The resource IDs are written directly into the SQL text as an IN list, while the time
        // stays a bound parameter.
        String resIds = FilterUtil.convertResourceIdCollectionToString(resourceIds);

        String sql = GET_ACTIVE_ALERT_SQL + "and resource_id in (" + resIds + ") ";

        // With historic view mode on, alerts whose start time lies after :current are also left
        // out of the count.
        if (HVMUtils.isHistoricViewModeEnabled) {
            sql = sql + " and start_time_utc <= :current ";
        }

        long begin = System.currentTimeMillis();

        int count = getNamedParameterJdbcTemplate().queryForObject(sql, paramMap, Integer.class);

        long duration = System.currentTimeMillis() - begin;


        if (this.statsCollector != null) {
            statsCollector.addTransactionDuration(duration, "CountActiveAlertsByResourceIdList");
        }

        logger.debug("getActiveAlertCount count:" + count);

        return count;
    }

    /**
     * Suspended or suppressed alerts that are still active under the same cancel-time rule as
     * GET_ACTIVE_ALERT_SQL.
     */
    static String GET_SUSPENDED_ALERT_SQL = "SELECT count(alert_id) from alert where " +
            "(cancel_time_utc=0 or cancel_time_utc >:current) " +
            "and (alert_state = :suspended " +
            "or alert_state = :suppressed) ";

    public Integer getCountsForSuspendedAlerts(Collection<Integer> resourceIds) {
        logger.debug("getSuspendedAlertCount resourceIds:" + resourceIds);
        Map<String, Object> paramMap = new HashMap<String, Object>();
        paramMap.put("current", System.currentTimeMillis());
        String resIds = FilterUtil.convertResourceIdCollectionToString(resourceIds);
        // The state codes are bound from CommonConstants.AlertStateEnum, so the SQL holds no
        // hard-coded numbers for them.
        paramMap.put("suspended", CommonConstants.AlertStateEnum.ALERT_STATE_SUSPENDED.getState());
        paramMap.put("suppressed", CommonConstants.AlertStateEnum.ALERT_STATE_SUPPRESSED.getState());
        String sql = GET_SUSPENDED_ALERT_SQL + "and resource_id in (" + resIds + ") ";

        if (HVMUtils.isHistoricViewModeEnabled) {
            sql = sql + " and start_time_utc <= :current ";
        }

        long begin = System.currentTimeMillis();
        int count = getNamedParameterJdbcTemplate().queryForObject(sql, paramMap, Integer.class);
        long duration = System.currentTimeMillis() - begin;


        if (this.statsCollector != null) {
            statsCollector.addTransactionDuration(duration, "CountSuspendedAlertsByResourceIdList");
        }

        logger.debug("getSuspendedAlertCount count:" + count);
        return count;
    }


    /**
     * cancel_time_utc > 0 excludes open alerts, so only alerts canceled at or before the cutoff
     * qualify.
     */
    static String DELETE_BY_ALERT_CANCEL_TIME_CONDITION = "alt.cancel_time_utc > 0 and alt.cancel_time_utc <= ?";
    /**
     * The subquery with LIMIT picks at most the given number of qualifying IDs, so each call
     * deletes a bounded slice instead of every old alert at once.
     */
    static String DELETE_BY_ALERT_CANCEL_TIME_SQL = "DELETE FROM alert WHERE alert_id IN " +
            "(SELECT alt.alert_id FROM alert alt WHERE " + DELETE_BY_ALERT_CANCEL_TIME_CONDITION + " LIMIT ?)";

    /**
     * Delete canceled alerts that are older than the specified time from alert
     *
     * @param cancelTime the cancel time that bound the set of alerts to be
     *                   deleted
     * @param batchSize  batch size for the deletion
     * @return Number of affected rows
     */
    public int truncateCanceledAlerts(long cancelTime, int batchSize) {
        // Each call removes up to batchSize alerts canceled in (0, cancelTime]. For example, with
        // 250 qualifying rows and batchSize 100, three calls return 100, 100 and 50, and a fourth
        // returns 0.
        long begin = System.currentTimeMillis();
        int result = getJdbcTemplate().update(DELETE_BY_ALERT_CANCEL_TIME_SQL, new Object[]{cancelTime, Integer.valueOf(batchSize)});
        long duration = System.currentTimeMillis() - begin;

        if (this.statsCollector != null) {
            statsCollector.addTransactionDuration(duration, "TruncateCanceledAlerts");
        }

        return result;
    }

    /**
     * The caller's query must select a single integer column; each row becomes one list element,
     * with duplicates kept.
     */
    public List<Integer> queryAlertResourceIds(String queryStr, Map<String, Object> vars) {
        logger.debug("execute query: " + queryStr);

        long begin = System.currentTimeMillis();

        List<Integer> result = getNamedParameterJdbcTemplate().queryForList(queryStr, vars, Integer.class);

        long duration = System.currentTimeMillis() - begin;

        if (this.statsCollector != null) {
            statsCollector.addTransactionDuration(duration, "queryResourceIds");
        }
        return result;
    }


}
