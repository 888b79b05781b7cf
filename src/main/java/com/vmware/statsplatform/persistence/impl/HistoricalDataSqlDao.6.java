package com.vmware.statsplatform.persistence.impl;
import com.vmware.statsplatform.persistence.his.HisChangeLogDb;
import com.vmware.statsplatform.persistence.his.HistResourceDataSqlImpl;
import com.vmware.statsplatform.persistence.his.IHistoricalDataSqlDao;
import com.vmware.statsplatform.persistence.resource.RelationResourceId;
import com.vmware.vcops.platform.common.ObjectType;
import com.vmware.vcops.platform.common.XDBDocumentID;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcDaoSupport;

public class HistoricalDataSqlDao extends NamedParameterJdbcDaoSupport implements IHistoricalDataSqlDao
{
    private static final Logger logger = LoggerFactory.getLogger(HistoricalDataSqlDao.class);
    private static final Logger profileLogger = LoggerFactory.getLogger("QueryProfiler");


    /**
     * Maps rows of the two RelationResourceId queries. Both must select relation_resource_id,
     * relation_type, relation_internal_id, adapter_instance_id and creation_time under these exact
     * names.
     */
    private class RelationResourceIdRowMapper implements RowMapper<RelationResourceId> {
        @Override
        public RelationResourceId mapRow(ResultSet rs, int rowNum) throws SQLException {
            // getInt and getLong return 0 for SQL NULL, so a missing adapter instance id or
            // creation time becomes 0. relation_resource_id must be non-null because toString is
            // called on it. The second RelationResourceId argument is always null here.
            return new RelationResourceId(rs.getString("relation_type"),
                    null,
                    new XDBDocumentID(ObjectType.HISTORICAL_RELATIONSHIP,
                            rs.getObject("relation_resource_id").toString(),
                            rs.getInt("relation_internal_id"))
                   ,rs.getInt("adapter_instance_id"),
                    rs.getLong("creation_time"));
        }
    }

    /**
     * This method deletes all historical properties for the given resource.
     */
    @Override
    public int deleteProperties(UUID resourceUuid) {
        // Validate.notNull throws NullPointerException before any SQL is built or run. The same
        // check guards every public method here.
        Validate.notNull(resourceUuid);

        final String SQL_DELETE_PROPERTIES = "DELETE FROM hd_resource_property_history \n" +
                                             "WHERE resource_id = :resource_id \n";

        Map<String, Object> paramMap = new HashMap<String, Object>();
        paramMap.put("resource_id", resourceUuid);

        logSqlStatement(SQL_DELETE_PROPERTIES, paramMap);
        // Timing starts after logSqlStatement, so the profiled time covers only the statement
        // execution and not the logging.
        long begin = System.currentTimeMillis();

        // Returns 0 when the resource has no stored properties; that case is not treated as an
        // error.
        int numRowsDeleted = getNamedParameterJdbcTemplate().update(SQL_DELETE_PROPERTIES, paramMap);
        long duration = System.currentTimeMillis() - begin;
        // Timings go to the separately named "QueryProfiler" logger, so query profiling can be
        // switched on without this class's debug output.
        profileLogger.info("QUERYPROFILE: deleteProperties, execTime: {} ms, sql: {}, paramMap: {}",
                new Object[] { duration, SQL_DELETE_PROPERTIES, paramMap == null ? "null" : paramMap });

        logger.debug("deleteProperties(): resourceUuid: {}, numRowsDeleted: {} ", resourceUuid, numRowsDeleted);
        return numRowsDeleted;
    }


    /**
     * This method deletes the given resource from the hd_resource table.
     */
    @Override
    public long deleteResource(UUID resourceUuid) {
        Validate.notNull(resourceUuid);

        final String SQL_DELETE_RESOURCE = "DELETE FROM hd_resource \n" +
                                           "WHERE resource_id = :resource_id \n";

        Map<String, Object> paramMap = new HashMap<String, Object>();
        paramMap.put("resource_id", resourceUuid);

        logSqlStatement(SQL_DELETE_RESOURCE, paramMap);
        long begin = System.currentTimeMillis();

        // Once this row is gone, getHistoricalRelationResourceIdsAtTime and
        // getHistoricalRelationResourceIds return nothing for the resource, because both join
        // hd_resource. The RelationshipRow queries read the history table directly, so they still
        // return its rows.
        int numRowsDeleted = getNamedParameterJdbcTemplate().update(SQL_DELETE_RESOURCE, paramMap);
        long duration = System.currentTimeMillis() - begin;
        profileLogger.info("QUERYPROFILE: purgeResource, execTime: {} ms, sql: {}, paramMap: {}",
                new Object[] { duration, SQL_DELETE_RESOURCE, paramMap == null ? "null" : paramMap });

        logger.debug("purgeResource(): resourceUuid: {}, numRowsDeleted: {} ", resourceUuid,
                numRowsDeleted);
        return numRowsDeleted;
    }


    /**
     * Sets the deletion_time for the resource in the hd_resource table.
     */
    @Override
    public int setResourceDeletedTime(UUID resourceUuid, long deletedTimeMillis) {
        Validate.notNull(resourceUuid);

        final String SQL_SET_RESOURCE_DELETED_TIME =
                "UPDATE hd_resource \n" +
                "SET deletion_time = :deletion_time \n" +
                "WHERE resource_id = :resource_id \n";

        // The row count is returned as is. The result is 0 and nothing is inserted when
        // hd_resource has no row for this resource id.
        MapSqlParameterSource sqlParam = new MapSqlParameterSource();
        sqlParam.addValue("resource_id", resourceUuid);

        // deletion_time is stored as the given epoch milliseconds, with no check against the
        // current time.
        sqlParam.addValue("deletion_time", deletedTimeMillis);

        // Update the existing hd_resource record.
        int rowsUpdated = execSqlUpdate(SQL_SET_RESOURCE_DELETED_TIME,
                sqlParam, "setResourceDeletedTime");
        return rowsUpdated;
    }


    /**
     * This methods returns the change logs for the changes that occurred at the
     * input change_time for the given property instance.
     */
    @Override
    public List<HisChangeLogDb> getChangeLogByKey(UUID resourceUuid, UUID propertyInstanceUuid, long changeTime) {
        Validate.notNull(resourceUuid);
        Validate.notNull(propertyInstanceUuid);

        Map<String, Object> paramMap = new HashMap<String, Object>();
        paramMap.put("resource_id", resourceUuid);
        paramMap.put("property_instance_id", propertyInstanceUuid);
        paramMap.put("change_time_millis", changeTime);

        // There is no ORDER BY here, unlike the other change-log queries, so rows come back in
        // whatever order the table function produces.
        String sqlStatement =
            "SELECT resource_id, property_instance_id, change_time, internal_id, property_instance_name, " +
                    "change_type, previous_value_string, current_value_string, current_version_id, resource_key \n" +
            "FROM hd_get_change_log_by_key_tf(:resource_id, :property_instance_id, :change_time_millis, 'RESOURCE_PROPERTY') \n";

        logSqlStatement(sqlStatement, paramMap);
        long begin = System.currentTimeMillis();

        List<HisChangeLogDb> rows = getNamedParameterJdbcTemplate().query(sqlStatement,
                paramMap, new ChangeLogRowMapper());
        long duration = System.currentTimeMillis() - begin;
        profileLogger.info("QUERYPROFILE: getChangeLogByKey, execTime: {} ms, sql: {}, paramMap: {}",
                new Object[] { duration, sqlStatement, paramMap == null ? "null" : paramMap });

        logger.debug("getChangeLogAtTime(): resourceUuid: {}, propertyInstanceUuid: {}, changeTime: {}",
                resourceUuid, propertyInstanceUuid, changeTime);
        return rows;
    }

    /**
     * This methods returns a collection of changes logs for the changes that occurred at the
     * input time, ordered by property_instance_name.
     */
    @Override
    public List<HisChangeLogDb> getChangeLogAtTime(UUID resourceUuid, long atTime) {
        Validate.notNull(resourceUuid);

        Map<String, Object> paramMap = new HashMap<String, Object>();
        paramMap.put("resource_id", resourceUuid);
        paramMap.put("at_time_millis", atTime);

        String sqlStatement =
            "SELECT resource_id, property_instance_id, change_time, internal_id, property_instance_name, " +
                    "change_type, previous_value_string, current_value_string, current_version_id, resource_key \n" +
            "FROM hd_get_change_log_at_time_tf(:resource_id, :at_time_millis, 'RESOURCE_PROPERTY') \n" +
            "ORDER BY property_instance_name \n";

        logSqlStatement(sqlStatement, paramMap);
        long begin = System.currentTimeMillis();

        List<HisChangeLogDb> rows = getNamedParameterJdbcTemplate().query(sqlStatement,
                paramMap, new ChangeLogRowMapper());
        long duration = System.currentTimeMillis() - begin;
        profileLogger.info("QUERYPROFILE: getChangeLogAtTime, execTime: {} ms, sql: {}, paramMap: {}",
                new Object[] { duration, sqlStatement, paramMap == null ? "null" : paramMap });

        logger.debug("getChangeLogAtTime(): resourceUuid: {}, atTime: {}",
                resourceUuid, atTime);
        return rows;
    }

    /**
     * This method returns a collection of changes logs within the given time range,
     * ordered by property_instance_name.
     */
    @Override
    public List<HisChangeLogDb> getChangeLogTimeRange(UUID resourceUuid, long startTime, long endTime) {
        Validate.notNull(resourceUuid);

        Map<String, Object> paramMap = new HashMap<String, Object>();
        paramMap.put("resource_id", resourceUuid);
        paramMap.put("start_time_millis", startTime);
        paramMap.put("end_time_millis", endTime);

        // BETWEEN includes both endpoints. If startTime is after endTime, no row matches and an
        // empty list is returned.
        String sqlStatement =
            "SELECT resource_id, property_instance_id, change_time, internal_id, property_instance_name, " +
                    "change_type, previous_value_string, current_value_string, current_version_id, resource_key \n" +
            "FROM hd_resource_property_change_log_v \n" +
            "WHERE resource_id = :resource_id \n" +
            "  AND change_time BETWEEN :start_time_millis AND :end_time_millis \n" +
            "  AND property_category = 'RESOURCE_PROPERTY' \n" +
            "ORDER BY property_instance_name \n";

        logSqlStatement(sqlStatement, paramMap);
        long begin = System.currentTimeMillis();

        List<HisChangeLogDb> rows = getNamedParameterJdbcTemplate().query(sqlStatement,
                paramMap, new ChangeLogRowMapper());
        long duration = System.currentTimeMillis() - begin;
        profileLogger.info("QUERYPROFILE: getChangeLogTimeRange, execTime: {} ms, sql: {}, paramMap: {}",
                new Object[] { duration, sqlStatement, paramMap == null ? "null" : paramMap });

        logger.debug("getChangeLogTimeRange(): resourceUuid: {}, startTime: {}, endTime: {}",
                resourceUuid, startTime, endTime);
        return rows;
    }

    /**
     * Maps rows of the three change-log queries, which must all select the columns read below.
     * This is a non-static inner class, so creating it requires a HistoricalDataSqlDao instance.
     */
    public class ChangeLogRowMapper implements RowMapper<HisChangeLogDb> {

        @Override
        public HisChangeLogDb mapRow(ResultSet rs, int rowNum) throws SQLException {
            HisChangeLogDb row = new HisChangeLogDb(getNullableString(rs, "resource_id"), new Date(getNullableLong(rs, "change_time")));
            // The key joins resource id, property instance id and change time with "--", e.g.
            // "r1--p7--1500000000000". Two changes of the same property in the same millisecond
            // get the same UUID.
            String changeLogKey = getNullableString(rs, "resource_id") + "--"
                    + getNullableString(rs, "property_instance_id")
                    + "--"
                    + getNullableLong(rs, "change_time").toString();
            row.getId().setUUID(changeLogKey);
            row.getId().setInternalId(getNullableInteger(rs, "internal_id"));
            // change_type must exactly match a ChangeType constant name. Any other value makes
            // valueOf throw IllegalArgumentException, and the whole result list is lost.
            row.setChangeType(HisChangeLogDb.ChangeType.valueOf(getNullableString(rs, "change_type")));
            row.setMetricKey(getNullableString(rs, "property_instance_name"));

            XDBDocumentID currDocumentId = new XDBDocumentID(ObjectType.HISTORICAL_RESOURCE,
                                                             getNullableString(rs, "resource_id"),
                                                             getNullableInteger(rs, "internal_id"));
            currDocumentId.setVersionId(getNullableString(rs, "current_version_id"));
            row.setCurrentDocumentId(currDocumentId);
            row.setResourceKey(HistResourceDataSqlImpl.toResourceKey(getNullableString(rs, "resource_key")));
            row.setCurrentValue(HisChangeLogDb.ChangeValue.createValue(getNullableString(rs, "current_value_string")));

            // Previous values are only set if changeType is not ADD.
            if (!getNullableString(rs, "change_type").equals(HisChangeLogDb.ChangeType.ADD.toString()))
            {
                XDBDocumentID prevDocumentId = new XDBDocumentID(currDocumentId);
                row.setPreviousValue(HisChangeLogDb.ChangeValue.createValue(getNullableString(rs, "previous_value_string")));
                // The previous version is taken to be the current version minus one, e.g.
                // current_version_id "5" gives "4". For every non-ADD row, current_version_id must
                // therefore parse as a long, or Long.valueOf throws NumberFormatException and the
                // whole query fails.
                Long previousVersion = Long.valueOf(currDocumentId.getVersionId()) - 1;
                prevDocumentId.setVersionId(previousVersion.toString());
                row.setPreviousDocumentId(prevDocumentId);
            }
            return row;
        }
        
    }

    @Override
    public List<RelationResourceId> getHistoricalRelationResourceIdsAtTime(UUID resourceUuid, long atTime) {

        Validate.notNull(resourceUuid);

        Map<String, Object> paramMap = new HashMap<String, Object>();
        paramMap.put("resource_id", resourceUuid);
        paramMap.put("at_time_millis", atTime);

        // BETWEEN is inclusive, so an atTime equal to period_start_time or period_end_time still
        // matches. The join with hd_resource drops relationships whose resource row has been
        // deleted.
        final String SQL_GET_RELATIONSHIP_RESOURCES = 
                "SELECT hrrp.relation_resource_id, rt.relation_type, hrrp.creation_time, \n" +
                "        hrrp.adapter_instance_id, hrrp.relation_internal_id \n" +
                "FROM hd_resource_relationship_history hrrp \n" +
                "JOIN hd_relation_type rt \n" +
                "    ON rt.relation_type_id = hrrp.relation_type_id \n" +
                "JOIN hd_resource r \n" +
                "    ON r.resource_id = hrrp.resource_id \n" +
                "WHERE r.resource_id = :resource_id \n" +
                "    AND :at_time_millis BETWEEN hrrp.period_start_time AND hrrp.period_end_time \n";

        logSqlStatement(SQL_GET_RELATIONSHIP_RESOURCES, paramMap);
        long begin = System.currentTimeMillis();

        List<RelationResourceId> rows = getNamedParameterJdbcTemplate().query(SQL_GET_RELATIONSHIP_RESOURCES,
                paramMap, new RelationResourceIdRowMapper());
        long duration = System.currentTimeMillis() - begin;
        profileLogger.info("QUERYPROFILE: getHistoricalRelationResourceIdsAtTime, execTime: {} ms, sql: {}, paramMap: {}",
                new Object[] { duration, SQL_GET_RELATIONSHIP_RESOURCES, paramMap == null ? "null" : paramMap });

        logger.debug("getHistoricalRelationResourceIdsAtTime(): resourceUuid: {}, atTime: {}",
                resourceUuid, atTime);
        return rows;
    }

    
    @Override
    public List<RelationResourceId> getHistoricalRelationResourceIds(UUID resourceUuid, long startTime, long endTime)  {

        Validate.notNull(resourceUuid);

        Map<String, Object> paramMap = new HashMap<String, Object>();
        paramMap.put("resource_id", resourceUuid);
        paramMap.put("start_time_millis", startTime);
        paramMap.put("end_time_millis", endTime);


        // The condition keeps any period that overlaps the range, with both ends included. For
        // example, period 100..200 matches range 200..300 but not range 201..300.
        final String SQL_GET_RELATIONSHIP_RESOURCES = 
                "SELECT hrrp.relation_resource_id, rt.relation_type, hrrp.creation_time, \n" +
                "        hrrp.adapter_instance_id, hrrp.relation_internal_id \n" +
                "FROM hd_resource_relationship_history hrrp \n" +
                "JOIN hd_relation_type rt \n" +
                "    ON rt.relation_type_id = hrrp.relation_type_id \n" +
                "JOIN hd_resource r \n" +
                "    ON r.resource_id = hrrp.resource_id \n" +
                "WHERE r.resource_id = :resource_id \n" +
                "    AND ( \n" +
                "            hrrp.period_start_time <= :end_time_millis \n" +
                "            AND hrrp.period_end_time >= :start_time_millis \n" +
                "        ) \n";


        logSqlStatement(SQL_GET_RELATIONSHIP_RESOURCES, paramMap);
        long begin = System.currentTimeMillis();

        List<RelationResourceId> rows = getNamedParameterJdbcTemplate().query(SQL_GET_RELATIONSHIP_RESOURCES,
                paramMap, new RelationResourceIdRowMapper());
        long duration = System.currentTimeMillis() - begin;
        profileLogger.info("QUERYPROFILE: getHistoricalRelationResourceIds, execTime: {} ms, sql: {}, paramMap: {}",
                new Object[] { duration, SQL_GET_RELATIONSHIP_RESOURCES, paramMap == null ? "null" : paramMap });

        logger.debug("getHistoricalRelationResourceIds(): resourceUuid: {}, startTime: {}, endTime: {}",
                resourceUuid, startTime, endTime);
        return rows;
    }

    /**
     * This method returns all relationship rows for a resource.
     */
    @Override
    public List<RelationshipRow> getHistoricalRelationshipsAll(UUID resourceUuid) {

        Validate.notNull(resourceUuid);

        Map<String, Object> paramMap = new HashMap<String, Object>();
        paramMap.put("resource_id", resourceUuid);

        // Sorting by relation_resource_id and then period_start_time lists each related resource's
        // periods together, in chronological order.
        String sql = 
            "SELECT hrrp.relation_resource_id, rt.relation_type, hrrp.period_start_time, \n" +
            "       hrrp.period_end_time, hrrp.adapter_instance_id, hrrp.relation_internal_id, hrrp.creation_time \n" +
            "FROM hd_resource_relationship_history hrrp \n" +
            "JOIN hd_relation_type rt \n" +
            "    ON rt.relation_type_id = hrrp.relation_type_id \n" +
            "WHERE hrrp.resource_id = :resource_id \n" +
            "ORDER BY hrrp.relation_resource_id, hrrp.period_start_time \n";
        List<RelationshipRow> rows = getHistoricalRelationships(sql, paramMap);
        logger.debug("getHistoricalRelationshipsAll(): resourceUuid: {}", resourceUuid);
        return rows;
    }

    /**
     * This method returns all relationship rows for a resource valid
     * at the given time.
     */
    @Override
    public List<RelationshipRow> getHistoricalRelationshipsAtTime(UUID resourceUuid, long atTime) {

        Validate.notNull(resourceUuid);

        Map<String, Object> paramMap = new HashMap<String, Object>();
        paramMap.put("resource_id", resourceUuid);
        paramMap.put("at_time_millis", atTime);

        // An atTime equal to either period boundary matches. If one period ends at the same
        // millisecond another begins, both rows are returned.
        String sql = 
            "SELECT hrrp.relation_resource_id, rt.relation_type, hrrp.period_start_time, \n" +
            "       hrrp.period_end_time, hrrp.adapter_instance_id, hrrp.relation_internal_id, hrrp.creation_time \n" +
            "FROM hd_resource_relationship_history hrrp \n" +
            "JOIN hd_relation_type rt \n" +
            "    ON rt.relation_type_id = hrrp.relation_type_id \n" +
            "WHERE hrrp.resource_id = :resource_id \n" +
            "  AND :at_time_millis BETWEEN hrrp.period_start_time AND hrrp.period_end_time \n" +
            "ORDER BY hrrp.relation_resource_id, hrrp.period_start_time \n";
        List<RelationshipRow> rows = getHistoricalRelationships(sql, paramMap);
        logger.debug("getHistoricalRelationshipsAtTime(): resourceUuid: {}, atTime: {}",
                resourceUuid, atTime);
        return rows;
    }

    /**
     * This method returns all relationship rows for a resource valid
     * within the given time range.
     */
    @Override
    public List<RelationshipRow> getHistoricalRelationships(UUID resourceUuid, long startTime, long endTime)  {

        Validate.notNull(resourceUuid);

        Map<String, Object> paramMap = new HashMap<String, Object>();
        paramMap.put("resource_id", resourceUuid);
        paramMap.put("start_time_millis", startTime);
        paramMap.put("end_time_millis", endTime);

        // Same inclusive overlap test as getHistoricalRelationResourceIds: a period that merely
        // touches startTime or endTime is returned.
        String sql = 
            "SELECT hrrp.relation_resource_id, rt.relation_type, hrrp.period_start_time, \n" +
            "       hrrp.period_end_time, hrrp.adapter_instance_id, hrrp.relation_internal_id, hrrp.creation_time \n" +
            "FROM hd_resource_relationship_history hrrp \n" +
            "JOIN hd_relation_type rt \n" +
            "    ON rt.relation_type_id = hrrp.relation_type_id \n" +
            "WHERE hrrp.resource_id = :resource_id \n" +
            "    AND ( \n" +
            "            hrrp.period_start_time <= :end_time_millis \n" +
            "            AND hrrp.period_end_time >= :start_time_millis \n" +
            "        ) \n" +
            "ORDER BY hrrp.relation_resource_id, hrrp.period_start_time \n";
        List<RelationshipRow> rows = getHistoricalRelationships(sql, paramMap);
        logger.debug("getHistoricalRelationships(): resourceUuid: {}, startTime: {}, endTime: {}",
                resourceUuid, startTime, endTime);
        return rows;
    }


}
