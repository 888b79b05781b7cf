/*
 * Stores and queries per-alert root cause records in the root_cause table, along with per-alert
 * resource and symptom statistics that feed top-N rankings. Root cause objects pass through
 * RootCauseDataJsonConverter: they are serialized to a string before insert and update, and
 * deserialized after select. Single-row and per-resource statements use getJdbcTemplate with
 * positional parameters. Id-list and top-N statements use getNamedParameterJdbcTemplate, so a
 * collection or an optional time bound can be bound by name. Each query is timed and, if a
 * statsCollector has been set, reported under a fixed operation label once it returns. The stats
 * tables are written separately by insertResourceStats and insertSymptomStats and cleared by the
 * matching delete methods.
 */
package com.vmware.statsplatform.persistence.rootcause;

import com.vmware.statsplatform.persistence.filter.FilterUtil;
import com.vmware.statsplatform.persistence.impl.BasicSqlDao;
import com.vmware.statsplatform.persistence.monitoring.ISqlStatistics;
import com.vmware.vcops.platform.api.model.alarm.ResourceRootCause;
import com.vmware.vcops.platform.api.model.alarm.SymptomAffectSize;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.dao.IncorrectResultSizeDataAccessException;
import org.springframework.jdbc.core.BatchPreparedStatementSetter;
import org.springframework.jdbc.core.RowMapper;

public class RootCauseSqlDaoImpl extends BasicSqlDao implements RootCauseSqlDao {
    private static Logger logger = Logger.getLogger(RootCauseSqlDaoImpl.class);

    /**
     * Left null until setStatsCollector is called; while it is null, every method skips duration
     * reporting but still runs its query.
     */
    protected ISqlStatistics statsCollector;

    public void setStatsCollector(ISqlStatistics statsCollector) {
        this.statsCollector = statsCollector;
    }

    /**
     * Reads the alert_id column, which the database may return either
     * as a UUID or as its string form.
     */
    private RowMapper<UUID> alertIdSingleColumnRowMapper =
            new RowMapper<UUID>() {
                @Override
                public UUID mapRow(final ResultSet resultSet, final int i) throws SQLException {
                    Object o = resultSet.getObject("alert_id");
                    if (o instanceof UUID) {
                        return (UUID) o;
                    }
                    // Anything that is not a UUID is cast to String. Another type fails with
                    // ClassCastException, and malformed text makes UUID.fromString throw
                    // IllegalArgumentException.
                    return UUID.fromString((String) o);
                }
            };

    /**
     * Shared by every query that returns serialized root cause strings; each row yields the raw
     * text that is later passed to RootCauseDataJsonConverter.deserialize.
     */
    private RowMapper<String> rootCauseDataSingleColumnRowMapper =
            new RowMapper<String>() {
                @Override
                public String mapRow(final ResultSet resultSet, final int i) throws SQLException {
                    return resultSet.getString("root_cause_data");
                }
            };

    /**
     * Maps one aggregated row of the top-N symptom query; the column names must match the aliases
     * produced by the TOP_N_SYMPTOMS SQL fragments.
     */
    private RowMapper<SymptomAffectSize> symptomStatsRowMapper =
            new RowMapper<SymptomAffectSize>() {
                @Override
                public SymptomAffectSize mapRow(final ResultSet resultSet, final int i) throws SQLException {
                    return new SymptomAffectSize(resultSet.getString("symptom_id"),
                                                 resultSet.getInt("total_count"),
                                                 resultSet.getDouble("total_affect_size"));
                }
            };

    /**
     * Maps one aggregated row of the top-N resource query; the column names must match the aliases
     * in the TOP_N_RESOURCES SQL fragments.
     */
    private RowMapper<ResourceRootCause> resourceStatsRowMapper =
            new RowMapper<ResourceRootCause>() {
                @Override
                public ResourceRootCause mapRow(final ResultSet resultSet, final int i) throws SQLException {
                    return new ResourceRootCause(
                                resultSet.getInt("resource_id"),
                                resultSet.getInt("total_count"));
                }
            };

    private static final String SELECT_SINGLE_SQL =
            "SELECT root_cause_data FROM root_cause WHERE alert_id = ?";

    /**
     * When :ids is bound to a collection, NamedParameterJdbcTemplate expands it into one
     * placeholder per element, so this must run through the named-parameter template.
     */
    private static final String SELECT_MULTIPLE_SQL =
            "SELECT alert_id, resource_id, root_cause_data FROM root_cause WHERE alert_id IN ( :ids )";

    private static final String INSERT_SQL   =
            "INSERT INTO root_cause (alert_id, resource_id, root_cause_data) VALUES (?, ?, ?)";
    private static final String UPDATE_SQL   =
            "UPDATE root_cause SET root_cause_data = ? WHERE alert_id = ?";

    private static final String DELETE_SINGLE_SQL =
            "DELETE FROM root_cause WHERE alert_id = ?";

    private static final String DELETE_MULTIPLE_SQL =
            "DELETE FROM root_cause WHERE alert_id IN ( :ids )";

    private static final String SELECT_BY_RESOURCE_SQL =
            "SELECT alert_id FROM root_cause WHERE resource_id = ?";

    private static final String DELETE_BY_RESOURCE_SQL =
            "DELETE FROM root_cause WHERE resource_id = ?";

    //Fetch the root cause data of the specified resource for alerts started within a time window.
    private static final String SELECT_BY_RESOURCE_IN_WINDOW_SQL =
            "SELECT rc.root_cause_data " +
            "  FROM root_cause rc, alert a " +
            " WHERE rc.resource_id = ? " +
            "   AND rc.alert_id = a.alert_id " +
            "   AND a.start_time_utc >= ? " +
            "   AND a.start_time_utc <= ? ";

    //Handle TOP_N_SYMPTOMS optional startTime and endTime parameters.
    private static final String TOP_N_SYMPTOMS_PART1_SQL =
            " SELECT s.symptom_id, s.total_count, s.total_affect_size " +
            " FROM " +
            " (SELECT rcstat.symptom_id AS symptom_id, SUM(rcstat.total_count) AS total_count, SUM(rcstat.total_affect_size) AS total_affect_size " +
            "    FROM root_cause_symptom_stats rcstat, root_cause rc, alert a " +
            "   WHERE rc.alert_id = a.alert_id ";
    /**
     * Appended only when a start bound is given, so :startTime appears in the SQL exactly when the
     * args map holds it. The leading and trailing spaces keep the concatenated fragments apart.
     */
    private static final String TOP_N_SYMPTOMS_STARTTIME_SQL =
            "     AND a.start_time_utc >= :startTime ";
    private static final String TOP_N_SYMPTOMS_ENDTIME_SQL =
            "     AND a.start_time_utc <= :endTime ";

    /**
     * Closes the inner aggregation and ends with LIMIT followed by a space, so the caller appends
     * n directly as the row limit.
     */
    private static final String TOP_N_SYMPTOMS_PART2_SQL =
            "     AND rcstat.alert_id = rc.alert_id " +
            "   GROUP BY rcstat.symptom_id) s " +
            " ORDER BY s.total_affect_size DESC LIMIT ";

    //Handle TOP_N_RESOURCES optional startTime and endTime parameters.
    private static final String TOP_N_RESOURCES_PART1_SQL =
            " SELECT s.resource_id, s.total_count " +
            " FROM " +
            " (SELECT rcstat.resource_id AS resource_id, SUM(rcstat.total_count) AS total_count " +
            "    FROM root_cause_resource_stats rcstat, root_cause rc, alert a " +
            "   WHERE rc.alert_id = a.alert_id ";

    private static final String TOP_N_RESOURCES_STARTTIME_SQL =
            "     AND a.start_time_utc >= :startTime ";
    private static final String TOP_N_RESOURCES_ENDTIME_SQL =
            "     AND a.start_time_utc <= :endTime ";

    /**
     * Same shape as the symptom fragment, but it ranks by summed total_count because resource
     * stats carry no affect size.
     */
    private static final String TOP_N_RESOURCES_PART2_SQL =
            "     AND rcstat.alert_id = rc.alert_id " +
            "   GROUP BY rcstat.resource_id) s " +
            " ORDER BY s.total_count DESC LIMIT ";


    /**
     * Stats rows are keyed by alert_id, so each of these deletes removes every resource or symptom
     * row recorded for one alert.
     */
    private static final String DELETE_RESOURCE_STATS =
            "DELETE FROM root_cause_resource_stats WHERE alert_id = ?";
    private static final String DELETE_SYMPTOM_STATS =
            "DELETE FROM root_cause_symptom_stats WHERE alert_id = ?";
    private static final String INSERT_RESOURCE_STATS =
            "INSERT INTO root_cause_resource_stats (alert_id, resource_id, total_count) VALUES (?, ?, ?)";
    private static final String INSERT_SYMPTOM_STATS =
            "INSERT INTO root_cause_symptom_stats (alert_id, symptom_id, total_count, total_affect_size) VALUES (?, ?, ?, ?)";

    @Override
    public RootCauseData get(final UUID alertId) {
        // A null id returns null without touching the database or the stats collector.
        if (alertId == null) {
            return null;
        }
        try {
            long begin = System.currentTimeMillis();
            // queryForObject requires exactly one row; zero or several rows throw
            // IncorrectResultSizeDataAccessException, which is handled below as not found.
            String rootCause = getJdbcTemplate().queryForObject(
                                          SELECT_SINGLE_SQL,
                                          new Object[]{converter.convert(alertId)},
                                          rootCauseDataSingleColumnRowMapper);
            long duration = System.currentTimeMillis() - begin;
            if (statsCollector != null) {
                statsCollector.addTransactionDuration(duration, "RootCauseFetchByAlertId");
            }
            // A row whose root_cause_data column is NULL is also treated as absent.
            if (rootCause == null) {
                return null;
            }
            return RootCauseDataJsonConverter.deserialize(rootCause);
        } catch (IncorrectResultSizeDataAccessException e) {
            logger.info("Root cause not found: " + alertId);
            return null;
        }
    }

    @Override
    public List<RootCauseData> get(final Collection<UUID> alertIds) {
        // Returns early for null or empty input, which also keeps an empty IN ( ) list from being
        // sent to the database.
        if (alertIds == null || alertIds.isEmpty()) {
            return Collections.emptyList();
        }

        long begin = System.currentTimeMillis();
        List<String> rootCauses = getNamedParameterJdbcTemplate().query(
                                     SELECT_MULTIPLE_SQL,
                                     Collections.singletonMap( "ids", converter.convertToUUIDs(alertIds)),
                                     rootCauseDataSingleColumnRowMapper);
        long duration = System.currentTimeMillis() - begin;
        if (statsCollector != null) {
            statsCollector.addTransactionDuration(duration, "RootCauseFetchByAlertIdList");
        }
        // The query has no ORDER BY, so the result is not aligned with the order of alertIds, and
        // ids with no row contribute nothing.
        return RootCauseDataJsonConverter.deserialize(rootCauses);
    }

    @Override
    public void insert(final UUID alertId, final int resourceId, final RootCauseData rootCauseData)
            throws DuplicateKeyException {
        // A null id or null data makes the call a silent no-op.
        if (alertId == null || rootCauseData == null) {
            return;
        }
        final String rootCauseString = RootCauseDataJsonConverter.serialize(rootCauseData);
        // A null serialization result aborts the insert with a RuntimeException before any SQL
        // runs.
        if (rootCauseString == null) {
            throw new RuntimeException("Failed to serialize root cause data");
        }

        long begin = System.currentTimeMillis();
        try {
            getJdbcTemplate().update(INSERT_SQL,
                                     new Object[]{converter.convert(alertId), resourceId, rootCauseString});
        } catch (DuplicateKeyException e) {
            throw e;
        } catch (DataIntegrityViolationException e) {
            if (logger.isInfoEnabled()) {
                logger.info("Failed to insert root cause object: " + e.getMessage());
            }
        }
        long duration = System.currentTimeMillis() - begin;
        if (statsCollector != null) {
            statsCollector.addTransactionDuration(duration, "RootCauseInsert");
        }
    }

    @Override
    public void update(final UUID alertId, final RootCauseData rootCauseData) {
        if (alertId == null) {
            return;
        }

        // Unlike insert, a null serialization result is not treated as an error here, and the
        // stored row is left unchanged.
        final String rootCauseString = RootCauseDataJsonConverter.serialize(rootCauseData);
        if (rootCauseString == null) {   //nothing to update
            return;
        }

        long begin = System.currentTimeMillis();
        // Changes only root_cause_data; resource_id keeps its inserted value, and no row is
        // created when alertId has none.
        getJdbcTemplate().update(UPDATE_SQL,
                                 new Object[]{rootCauseString, converter.convert(alertId)});
        long duration = System.currentTimeMillis() - begin;
        if (statsCollector != null) {
            statsCollector.addTransactionDuration(duration, "RootCauseUpdate");
        }
    }

    @Override
    public boolean delete(final UUID alertId) {
        if (alertId == null) {
            return false;
        }
        long begin = System.currentTimeMillis();
        int count = getJdbcTemplate().update(DELETE_SINGLE_SQL,
                                 new Object[]{converter.convert(alertId)});
        long duration = System.currentTimeMillis() - begin;
        if (statsCollector != null) {
            statsCollector.addTransactionDuration(duration, "RootCauseTruncateByAlertId");
        }
        // True when at least one row was removed, false when alertId had no row.
        return (count > 0);
    }

    @Override
    public int delete(final Collection<UUID> alertIds) {
        if (alertIds == null || alertIds.isEmpty()) {
            return 0;
        }
        long begin = System.currentTimeMillis();
        // Returns the number of rows removed, for example 2 when three ids are passed but only two
        // exist.
        int result = getNamedParameterJdbcTemplate().update(
                                     DELETE_MULTIPLE_SQL,
                                     Collections.singletonMap( "ids", converter.convertToUUIDs(alertIds)));
        long duration = System.currentTimeMillis() - begin;
        if (statsCollector != null) {
            statsCollector.addTransactionDuration(duration, "RootCauseTruncateByAlertIdList");
        }
        return result;
    }

    @Override
    public List<UUID> getByResourceId(final int resourceId) {
        long begin = System.currentTimeMillis();
        List<UUID> ids = getJdbcTemplate().query(
                                SELECT_BY_RESOURCE_SQL,
                                new Object[]{resourceId},
                                alertIdSingleColumnRowMapper);

        long duration = System.currentTimeMillis() - begin;
        if (statsCollector != null) {
            statsCollector.addTransactionDuration(duration, "RootCauseFetchByResourceId");
        }
        // Turns a null result into an empty list, so callers get a list in both cases.
        if (ids == null) {
            return Collections.emptyList();
        }
        return ids;
    }

    @Override
    public int deleteByResourceId(final int resourceId) {
        long begin = System.currentTimeMillis();
        int result = getJdbcTemplate().update(
                                 DELETE_BY_RESOURCE_SQL,
                                 new Object[]{resourceId});
        long duration = System.currentTimeMillis() - begin;
        if (statsCollector != null) {
            statsCollector.addTransactionDuration(duration, "RootCauseTruncateByResourceId");
        }
        return result;
    }

    //Fetch the root cause data of the specified resource for alerts started between start and end.
    @Override
    public List<RootCauseData> getRootCauseInWindow(final int resourceId,
                                                    final long start,
                                                    final long end) {
        long begin = System.currentTimeMillis();
        // Both bounds are inclusive: with start 100 and end 200, alerts whose start_time_utc is
        // exactly 100 or 200 are included. A root cause is returned only if its alert row exists.
        List<String> rootCauses = getJdbcTemplate().query(
                                     SELECT_BY_RESOURCE_IN_WINDOW_SQL,
                                     new Object[]{resourceId, start, end},
                                     rootCauseDataSingleColumnRowMapper);
        long duration = System.currentTimeMillis() - begin;
        if (statsCollector != null) {
            statsCollector.addTransactionDuration(duration, "RootCauseFetchByTimeWindow");
        }
        return RootCauseDataJsonConverter.deserialize(rootCauses);
    }

    @Override
    public List<SymptomAffectSize> getTopNSymptoms(final Collection<Integer> resourceIds,
                                                   final Long startTime,
                                                   final Long endTime,
                                                   final int n) {
        Map<String, Object> args = new HashMap<String, Object>();
        // FilterUtil turns the resource id set into text, which is inlined into the IN list rather
        // than bound as a parameter.
        String resIds = FilterUtil.convertResourceIdCollectionToString(resourceIds);
        StringBuilder sql = new StringBuilder(TOP_N_SYMPTOMS_PART1_SQL);


        // Filters on rc.resource_id, the resource stored with the alert's root cause record.
        sql.append(" AND rc.resource_id in (" + resIds + ") ");
        // Each time bound is optional and is added together with its argument. For example,
        // startTime 1000 with endTime null appends only the >= :startTime clause, and args holds
        // just startTime, leaving the window open at the end.
        if (startTime != null) {
            sql.append(TOP_N_SYMPTOMS_STARTTIME_SQL);
            args.put("startTime", startTime);
        }
        if (endTime != null) {
            sql.append(TOP_N_SYMPTOMS_ENDTIME_SQL);
            args.put("endTime", endTime);
        }
        sql.append(TOP_N_SYMPTOMS_PART2_SQL);
        // n is appended as literal text after LIMIT.
        sql.append(n);

        long begin = System.currentTimeMillis();
        // Stats rows for all matching alerts are summed per symptom. A symptom with rows (count 2,
        // size 1.5) and (count 3, size 0.5) yields total_count 5 and total_affect_size 2.0, and
        // the n largest sizes are returned, largest first.
        List<SymptomAffectSize> result =
                getNamedParameterJdbcTemplate().query(sql.toString(), args, symptomStatsRowMapper);

        long duration = System.currentTimeMillis() - begin;
        if (statsCollector != null) {
            statsCollector.addTransactionDuration(duration, "RootCauseTopNSymptoms");
        }
        return result;
    }

    @Override
    public List<ResourceRootCause> getTopNResources(final Collection<Integer> resourceIds,
                                                    final Long startTime,
                                                    final Long endTime,
                                                    final int n) {
        Map<String, Object> args = new HashMap<String, Object>();
        // Built the same way as getTopNSymptoms; only the stats table, the grouping column and the
        // ranking column differ.
        String resIds = FilterUtil.convertResourceIdCollectionToString(resourceIds);
        StringBuilder sql = new StringBuilder(TOP_N_RESOURCES_PART1_SQL);

        // The filter applies to rc.resource_id while grouping uses rcstat.resource_id. A ranked
        // resource can therefore lie outside resourceIds, as long as its alert's root cause
        // resource is inside it.
        sql.append(" AND rc.resource_id in (" + resIds + ") ");
        if (startTime != null) {
            sql.append(TOP_N_RESOURCES_STARTTIME_SQL);
            args.put("startTime", startTime);
        }
        if (endTime != null) {
            sql.append(TOP_N_RESOURCES_ENDTIME_SQL);
            args.put("endTime", endTime);
        }
        sql.append(TOP_N_RESOURCES_PART2_SQL);
        sql.append(n);

        long begin = System.currentTimeMillis();
        // Rows are ranked by summed count; for example, a resource with counts 4 and 1 across two
        // alerts totals 5.
        List<ResourceRootCause> result  =
                getNamedParameterJdbcTemplate().query(sql.toString(), args, resourceStatsRowMapper);


        long duration = System.currentTimeMillis() - begin;
        if (statsCollector != null) {
            statsCollector.addTransactionDuration(duration, "RootCauseTopNResources");
        }
        return result;
    }

    @Override
    public void deleteResourceStats(final UUID alertId) {
        long begin = System.currentTimeMillis();
        getJdbcTemplate().update(DELETE_RESOURCE_STATS,
                                 new Object[]{converter.convert(alertId)});
        long duration = System.currentTimeMillis() - begin;
        if (statsCollector != null) {
            statsCollector.addTransactionDuration(duration, "RootCauseTruncateResourceStats");
        }
    }

    @Override
    public void deleteSymptomStats(final UUID alertId) {
        long begin = System.currentTimeMillis();
        getJdbcTemplate().update(DELETE_SYMPTOM_STATS,
                                 new Object[]{converter.convert(alertId)});
        long duration = System.currentTimeMillis() - begin;
        if (statsCollector != null) {
            statsCollector.addTransactionDuration(duration, "RootCauseTruncateSymptomStats");
        }
    }

    @Override
    public void insertResourceStats(final UUID alertId,
                                    final List<RootCauseResourceStats> resourceStats) {
        // Null or empty lists return before any batch is sent.
        if (resourceStats == null || resourceStats.isEmpty()) {
            return;
        }
        long begin = System.currentTimeMillis();
        // batchUpdate calls setValues once for each index from 0 to getBatchSize() minus 1. Each
        // list element therefore becomes one row, and all rows share the same alertId.
        getJdbcTemplate().batchUpdate(INSERT_RESOURCE_STATS,
            new BatchPreparedStatementSetter() {
                public void setValues(final PreparedStatement ps, final int i) throws SQLException {
                    RootCauseResourceStats rs = resourceStats.get(i);
                    // Parameter indexes follow the column order of INSERT_RESOURCE_STATS.
                    ps.setObject(1, converter.convert(alertId));
                    ps.setInt(2, rs.resourceId);
                    ps.setInt(3, rs.count);
                }
                public int getBatchSize() {
                    return resourceStats.size();
                }
            });
        long duration = System.currentTimeMillis() - begin;
        if (statsCollector != null) {
            statsCollector.addTransactionDuration(duration, "RootCauseInsertResourceStats");
        }
    }

    @Override
    public void insertSymptomStats (final UUID alertId,
                                    final List<RootCauseSymptomStats> symptomStats) {
        if (symptomStats == null || symptomStats.isEmpty()) {
            return;
        }
        long begin = System.currentTimeMillis();
        // Same batching as insertResourceStats; sum is written to total_affect_size, the column
        // the top-N symptom query ranks by.
        getJdbcTemplate().batchUpdate(INSERT_SYMPTOM_STATS,
            new BatchPreparedStatementSetter() {
                public void setValues(final PreparedStatement ps, final int i) throws SQLException {
                    RootCauseSymptomStats rs = symptomStats.get(i);
                    ps.setObject(1, converter.convert(alertId));
                    ps.setString(2, rs.symptomId);
                    ps.setInt(3, rs.count);
                    ps.setDouble(4, rs.sum);
                }
                public int getBatchSize() {
                    return symptomStats.size();
                }
            });
        long duration = System.currentTimeMillis() - begin;
        if (statsCollector != null) {
            statsCollector.addTransactionDuration(duration, "RootCauseInsertSymptomStats");
        }
    }
}
