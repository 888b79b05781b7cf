package com.vmware.statsplatform.persistence.impl;

import com.vmware.statsplatform.persistence.his.HistResourceDataSqlImpl;
import com.vmware.statsplatform.persistence.his.IHistoricalDataSqlDao;
import com.vmware.statsplatform.persistence.resource.RelationResourceId;
import com.vmware.vcops.platform.common.ObjectType;
import com.vmware.vcops.platform.common.XDBDocumentID;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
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

/**
 * Spring JDBC access to the historical resource tables in PostgreSQL. Each statement is logged
 * before it runs, and its run time goes to the query profiler log.
 */
public class HistoricalDataSqlDao extends NamedParameterJdbcDaoSupport implements IHistoricalDataSqlDao
{
    private static final Logger logger = LoggerFactory.getLogger(HistoricalDataSqlDao.class);
    /**
     * Query timings go to their own named logger, so they can be routed separately from this
     * class's log.
     */
    private static final Logger profileLogger = LoggerFactory.getLogger("QueryProfiler");

    /**
     * Builds historical-resource document ids from the resource_id and internal_id columns.
     */
    private class ResourceDocumentIdRowMapper implements RowMapper<XDBDocumentID>
    {

        @Override
        public XDBDocumentID mapRow(ResultSet rs, int rowNum) throws SQLException
        {
            // resource_id is read as an object and stored in its string form. A NULL there would
            // throw NullPointerException. getInt gives 0 for a NULL internal_id.
            return new XDBDocumentID(ObjectType.HISTORICAL_RESOURCE, rs.getObject("resource_id").toString(),
                    rs.getInt("internal_id"));
        }
    }

    /**
     * Holds one row of getResourceUuids before it is folded into the returned map.
     */
    private class InternalIdToUUIDMapEntry
    {
        private final Integer internalId;
        private final UUID uuid;

        public InternalIdToUUIDMapEntry(Integer internalId, UUID uuid)
        {
            this.internalId = internalId;
            this.uuid = uuid;
        }

        public final Integer getInternalId()
        {
            return internalId;
        }

        public final UUID getUuid()
        {
            return uuid;
        }

    }

    private class ResourceInternalIdToUUIDRowMapper implements RowMapper<InternalIdToUUIDMapEntry>
    {

        @Override
        public InternalIdToUUIDMapEntry mapRow(ResultSet rs, int rowNum) throws SQLException
        {
            // The cast relies on the PostgreSQL driver returning java.util.UUID for uuid columns.
            // getInt turns a NULL internal_id into 0.
            return new InternalIdToUUIDMapEntry(rs.getInt("internal_id"), (UUID) rs.getObject("resource_id"));
        }
    }

    @Override
    public HistResourceDataSqlImpl upsertHistoricalResourceRelationship(HistResourceDataSqlImpl resource,
            List<RelationResourceId> addRel, List<RelationResourceId> deleteRel, List<RelationResourceId> purgeRel)
    {
        logger.debug("upsertHistoricalResourceRelationship: resource_id {}, start_time {}", resource.getResource_id(),
                resource.getPeriod_start_time());

        Validate.notNull(resource);
        UUID resourceId = resource.getResource_id();
        Long periodStartTime = resource.getPeriod_start_time();

        List<MapSqlParameterSource> sqlParamList = new ArrayList<MapSqlParameterSource>();

        // Relations are appended in ADD, DELETE, PURGE order, and the batch runs in list order.
        // For one resource, the view therefore receives every addition before any deletion or
        // purge. A null list is skipped, and an empty one adds nothing.
        if (addRel != null)
        {
            for (RelationResourceId relation : addRel)
            {
                // Every row carries the owning resource's period start time as input_time, not a
                // time of the relation. UUID.fromString throws IllegalArgumentException on a
                // malformed id string, which fails the whole call before any SQL runs.
                sqlParamList = buildSqlParmsRelUpsert(sqlParamList, "ADD", periodStartTime, resourceId,
                        UUID.fromString(relation.getResourceId().getUUID()), relation.getRelation(),
                        relation.getResourceId().getInternalId(), relation.getAdapterInstanceId(),
                        relation.getCreationTime());
            }
        }

        if (deleteRel != null)
        {
            for (RelationResourceId relation : deleteRel)
            {
                sqlParamList = buildSqlParmsRelUpsert(sqlParamList, "DELETE", periodStartTime, resourceId,
                        UUID.fromString(relation.getResourceId().getUUID()), relation.getRelation(),
                        relation.getResourceId().getInternalId(), relation.getAdapterInstanceId(),
                        relation.getCreationTime());
            }
        }

        if (purgeRel != null)
        {
            for (RelationResourceId relation : purgeRel)
            {
                sqlParamList = buildSqlParmsRelUpsert(sqlParamList, "PURGE", periodStartTime, resourceId,
                        UUID.fromString(relation.getResourceId().getUUID()), relation.getRelation(),
                        relation.getResourceId().getInternalId(), relation.getAdapterInstanceId(),
                        relation.getCreationTime());
            }
        }

        // Each parameter set becomes one insert into the view, and the action column tells ADD,
        // DELETE and PURGE apart. The uuid casts turn the bound ids into the column type.
        final String SQL_UPSERT_RESOURCE_RELATIONSHIP = "INSERT INTO hd_resource_relationship_upsert_v \n"
                + "        (action,  input_time,  resource_id,  relation_resource_id,  relation_type,  relation_internal_id,  adapter_instance_id,  creation_time) \n"
                + "VALUES (:action, :input_time, :resource_id::uuid, :relation_resource_id::uuid, :relation_type, :relation_internal_id, :adapter_instance_id, :creation_time) \n";

        int rowCount = execSqlBatchUpdate(SQL_UPSERT_RESOURCE_RELATIONSHIP, sqlParamList,
                "upsertHistoricalResourceRelationship");
        // Null tells the caller the batch wrote no rows. Otherwise the same resource object is
        // handed back unchanged.
        if (rowCount == 0)
        {
            return null;
        }
        return resource;
    }

    /**
     * Appends one parameter set to the given list and returns that same list. Every value except
     * adapterInstanceId must be non-null. adapterInstanceId may be null and is then bound as SQL
     * NULL.
     */
    private List<MapSqlParameterSource> buildSqlParmsRelUpsert(List<MapSqlParameterSource> sqlParamList, String action,
            Long inputTime, UUID resourceId, UUID relationResourceId, String relationType, Integer relationInternalId,
            Integer adapterInstanceId, Long creationTime)
    {

        Validate.notNull(action, "Parameter 'action' cannot be null.");
        Validate.notNull(inputTime, "Parameter 'inputTime' cannot be null.");
        Validate.notNull(resourceId, "Parameter 'resourceId' cannot be null.");
        Validate.notNull(relationResourceId, "Parameter 'relationResourceId' cannot be null.");
        Validate.notNull(relationType, "Parameter 'relationType' cannot be null.");
        Validate.notNull(relationInternalId, "Parameter 'relationInternalId' cannot be null.");
        Validate.notNull(creationTime, "Parameter 'creationTime' cannot be null.");

        sqlParamList.add(new MapSqlParameterSource().addValue("action", action).addValue("input_time", inputTime)
                .addValue("resource_id", resourceId).addValue("relation_resource_id", relationResourceId)
                .addValue("relation_type", relationType).addValue("relation_internal_id", relationInternalId)
                .addValue("adapter_instance_id", adapterInstanceId).addValue("creation_time", creationTime));
        return sqlParamList;
    }

    /**
     * Like buildSqlParmsRelUpsert, but binds an explicit period start and end instead of
     * input_time. All values except adapterInstanceId must be non-null.
     */
    private List<MapSqlParameterSource> buildSqlParmsRelUpsertSync(List<MapSqlParameterSource> sqlParamList,
            String action, UUID resourceId, UUID relationResourceId, String relationType, Long periodStartTime,
            Long periodEndTime, Integer relationInternalId, Integer adapterInstanceId, Long creationTime)
    {

        Validate.notNull(action, "Parameter 'action' cannot be null.");
        Validate.notNull(resourceId, "Parameter 'resourceId' cannot be null.");
        Validate.notNull(relationResourceId, "Parameter 'relationResourceId' cannot be null.");
        Validate.notNull(relationType, "Parameter 'relationType' cannot be null.");
        Validate.notNull(periodStartTime, "Parameter 'inputTime' cannot be null.");
        Validate.notNull(periodEndTime, "Parameter 'inputTime' cannot be null.");
        Validate.notNull(relationInternalId, "Parameter 'relationInternalId' cannot be null.");
        Validate.notNull(creationTime, "Parameter 'creationTime' cannot be null.");

        sqlParamList.add(new MapSqlParameterSource().addValue("action", action).addValue("resource_id", resourceId)
                .addValue("relation_resource_id", relationResourceId).addValue("relation_type", relationType)
                .addValue("period_start_time", periodStartTime).addValue("period_end_time", periodEndTime)
                .addValue("relation_internal_id", relationInternalId).addValue("adapter_instance_id", adapterInstanceId)
                .addValue("creation_time", creationTime));
        return sqlParamList;
    }

    @Override
    public Collection<XDBDocumentID> getAllHistoricalResourceIds()
    {
        // resource_id, internal_id
        final String SQL_GET_ALL_RESOURCE_ID = "SELECT DISTINCT resource_id, internal_id \n"
                + "FROM hd_resource \n";

        logSqlStatement(SQL_GET_ALL_RESOURCE_ID, null);

        long begin = System.currentTimeMillis();
        Collection<XDBDocumentID> rows = getNamedParameterJdbcTemplate().query(SQL_GET_ALL_RESOURCE_ID,
                Collections.emptyMap(), new ResourceDocumentIdRowMapper());
        long duration = System.currentTimeMillis() - begin;
        profileLogger.info("QUERYPROFILE: getAllHistoricalResourceIds, execTime: {} ms, sql: {}", duration,
                SQL_GET_ALL_RESOURCE_ID);
        logger.debug("getAllHistoricalResourceIds(): count: {}", rows.size());
        return rows;
    }

    @Override
    public Map<Integer, UUID> getResourceUuids(Collection<Integer> internalIds)
    {

        Validate.notNull(internalIds);

        final String RESOURCE_QUERY = "SELECT r.internal_id, r.resource_id \n" + "FROM hd_resource r \n"
                + "WHERE r.internal_id = ANY(:resource_internal_id_array::integer[]) \n" + "GROUP BY r.resource_id \n";

        Map<String, Object> paramMap = new HashMap<String, Object>();
        // Repeated ids in the input do no harm, because ANY matches each stored row once. An empty
        // collection gives an empty array and so an empty map.
        paramMap.put("resource_internal_id_array", new PostgreSQLInt4Array(toIntArray(internalIds)));
        logSqlStatement(RESOURCE_QUERY, paramMap);

        long begin = System.currentTimeMillis();
        Collection<InternalIdToUUIDMapEntry> rows = getNamedParameterJdbcTemplate().query(RESOURCE_QUERY, paramMap,
                new ResourceInternalIdToUUIDRowMapper());
        long duration = System.currentTimeMillis() - begin;
        profileLogger.info("QUERYPROFILE: getResourceUuids, execTime: {} ms, sql: {}, paramMap: {}", duration,
                RESOURCE_QUERY, ((paramMap == null) ? "null" : paramMap));
        logger.debug("getResourceUuids(): requested: {}, found: {}", internalIds.size(), rows.size());
        Map<Integer, UUID> ids = null;

        // With no rows, the shared immutable empty map is returned, so callers must not add to it.
        // Internal ids with no match are simply absent from the result.
        if (rows.size() > 0)
        {
            ids = new HashMap<>(rows.size());
            for (InternalIdToUUIDMapEntry row : rows)
            {
                ids.put(row.getInternalId(), row.getUuid());
            }
        }
        else
        {
            ids = Collections.emptyMap();
        }
        return ids;
    }

    @Override
    public boolean getHistoricalResourceExists(UUID resourceUuid)
    {

        Validate.notNull(resourceUuid);

        // COUNT always yields exactly one row, so queryForObject never meets an empty result.
        // LIMIT 1 applies to that single row and does not cap the count.
        final String RESOURCE_EXISTS = "SELECT COUNT(1) AS exists \n" + "FROM hd_resource \n"
                + "WHERE resource_id = :resource_id \n" + "LIMIT 1 \n";

        Map<String, Object> paramMap = new HashMap<String, Object>();
        paramMap.put("resource_id", resourceUuid);
        logSqlStatement(RESOURCE_EXISTS, paramMap);

        long begin = System.currentTimeMillis();
        Boolean exists = getNamedParameterJdbcTemplate().queryForObject(RESOURCE_EXISTS, paramMap, Boolean.class);
        long duration = System.currentTimeMillis() - begin;
        profileLogger.info("QUERYPROFILE: resourceExists, execTime: {} ms, sql: {}, paramMap: {}", duration,
                RESOURCE_EXISTS, ((paramMap == null) ? "null" : paramMap));
        logger.debug("resourceExists(): resourceUuid: {}, exists: {}", resourceUuid, exists);
        return exists;
    }

    @Override
    public List<HistResourceExistsRow<UUID>> getHistoricalResourcesExistByUuid(Collection<UUID> resourceUuids,
            long atTime)
    {

        Validate.notNull(resourceUuids);

        // The creation-time test sits in the ON clause rather than in WHERE, so an id with no
        // resource created by atTime still comes back, with exists 0, instead of being dropped. An
        // id matched by several hd_resource rows comes back once per match.
        final String RESOURCES_EXISTS = "SELECT \n"
                + "    res_id AS resource_id, CASE WHEN r.resource_id IS NOT NULL THEN 1 ELSE 0 END AS exists \n"
                + "FROM unnest(:resource_uuid_array::uuid[]) AS res_id \n" + "LEFT JOIN hd_resource r \n"
                + "    ON r.resource_id = res_id \n" + "AND r.creation_time <= :at_time_millis \n";

        Map<String, Object> paramMap = new HashMap<String, Object>();
        // The array is sized to the collection. An empty collection therefore binds an empty
        // array, and the result list is empty.
        paramMap.put("resource_uuid_array",
                new PostgreSQLUuidArray(resourceUuids.toArray(new UUID[resourceUuids.size()])));
        paramMap.put("at_time_millis", atTime);

        logSqlStatement(RESOURCES_EXISTS, paramMap);

        long begin = System.currentTimeMillis();

        List<HistResourceExistsRow<UUID>> rows;
        try
        {
            rows = getNamedParameterJdbcTemplate().query(RESOURCES_EXISTS, paramMap,
                    new HistResourcesExistByUuidRowMapper());
        }
        catch (Throwable t)
        {
            logTargetedErrorMessages(t);
            throw t;
        }
        long duration = System.currentTimeMillis() - begin;
        profileLogger.info("QUERYPROFILE: getHistoricalResourcesExistByUuid, execTime: {} ms, sql: {}, paramMap: {}",
                duration, RESOURCES_EXISTS, ((paramMap == null) ? "null" : paramMap));
        logger.debug("getHistoricalResourcesExistByUuid(): rows: {}", rows);
        return rows;

    }

    private class HistResourcesExistByUuidRowMapper implements RowMapper<HistResourceExistsRow<UUID>>
    {

        @Override
        public HistResourceExistsRow<UUID> mapRow(ResultSet rs, int rowNum) throws SQLException
        {
            // The CASE yields 1 or 0, which getBoolean reads as true or false.
            return new HistResourceExistsRow<UUID>((UUID) rs.getObject("resource_id"), rs.getBoolean("exists"));
        }

    }

    @Override
    public List<HistResourceExistsRow<Integer>> getHistoricalResourcesExistByIntId(Collection<Integer> internalIds,
            long atTime)
    {

        Validate.notNull(internalIds);

        // Same shape as the UUID query. The time filter stays in the join, so an unmatched
        // internal id keeps its row with exists 0.
        final String RESOURCES_EXISTS = "SELECT \n"
                + "    int_id AS internal_id, CASE WHEN r.internal_id IS NOT NULL THEN 1 ELSE 0 END AS exists \n"
                + "FROM unnest(:resource_internal_id_array::integer[]) AS int_id \n" + "LEFT JOIN hd_resource r \n"
                + "    ON r.internal_id = int_id \n" + "AND r.creation_time <= :at_time_millis \n";

        Map<String, Object> paramMap = new HashMap<String, Object>();
        paramMap.put("resource_internal_id_array", new PostgreSQLInt4Array(toIntArray(internalIds)));
        paramMap.put("at_time_millis", atTime);

        logSqlStatement(RESOURCES_EXISTS, paramMap);

        long begin = System.currentTimeMillis();

        List<HistResourceExistsRow<Integer>> rows;
        try
        {
            rows = getNamedParameterJdbcTemplate().query(RESOURCES_EXISTS, paramMap,
                    new HistResourcesExistByInternalIdRowMapper());
        }
        catch (Throwable t)
        {
            logTargetedErrorMessages(t);
            throw t;
        }

        long duration = System.currentTimeMillis() - begin;
        profileLogger.info("QUERYPROFILE: getHistoricalResourcesExistByIntId, execTime: {} ms, sql: {}, paramMap: {}",
                duration, RESOURCES_EXISTS, ((paramMap == null) ? "null" : paramMap));
        logger.debug("getHistoricalResourcesExistByIntId(): rows: {}", rows);
        return rows;
    }

    private class HistResourcesExistByInternalIdRowMapper implements RowMapper<HistResourceExistsRow<Integer>>
    {

        @Override
        public HistResourceExistsRow<Integer> mapRow(ResultSet rs, int rowNum) throws SQLException
        {
            // The id comes from the unnested input array, so it is the id as requested, whether or
            // not it matched.
            return new HistResourceExistsRow<Integer>(rs.getInt("internal_id"), rs.getBoolean("exists"));
        }

    }

    /**
     * Holds one result of an existence check: the requested id and whether a matching resource was
     * created by the given time. This is a non-static inner class, so creating one needs an
     * enclosing DAO instance.
     */
    public class HistResourceExistsRow<T>
    {
        final T id;
        final Boolean exists;

        public HistResourceExistsRow(T id, Boolean exists)
        {
            this.id = id;
            this.exists = exists;
        }

        public T getId()
        {
            return id;
        }

        public Boolean getExists()
        {
            return exists;
        }
    }

    @Override
    public int deleteRelationships(UUID resourceUuid)
    {

        Validate.notNull(resourceUuid);

        // Removes only the history rows where this resource is the source. Rows that name it as
        // relation_resource_id are kept.
        final String SQL_DELETE_RELATIONSHIPS = "DELETE FROM hd_resource_relationship_history \n"
                + "WHERE resource_id = :resource_id \n";

        Map<String, Object> paramMap = new HashMap<String, Object>();
        paramMap.put("resource_id", resourceUuid);
        logSqlStatement(SQL_DELETE_RELATIONSHIPS, paramMap);

        long begin = System.currentTimeMillis();
        int numRowsDeleted = getNamedParameterJdbcTemplate().update(SQL_DELETE_RELATIONSHIPS, paramMap);
        long duration = System.currentTimeMillis() - begin;
        profileLogger.info("QUERYPROFILE: deleteRelationships, execTime: {} ms, sql: {}, paramMap: {}", duration,
                SQL_DELETE_RELATIONSHIPS, ((paramMap == null) ? "null" : paramMap));
        logger.debug("deleteRelationships(): resourceUuid: {}, numRowsDeleted: {} ", resourceUuid, numRowsDeleted);
        return numRowsDeleted;
    }

    @Override
    public int deleteChildRelationship(UUID resourceUuid, int relationInternalId)
    {

        Validate.notNull(resourceUuid);

        // Targets history rows whose related resource has the given internal id, narrowed to rows
        // whose source is the given resource.
        final String SQL_DELETE_RESOURCE = "DELETE FROM hd_resource_relationship_history \n"
                + "WHERE relation_resource_id IN ( \n" + "            SELECT resource_id \n"
                + "            FROM hd_resource \n" + "            WHERE internal_id = :relation_internal_id) \n";

        Map<String, Object> paramMap = new HashMap<String, Object>();
        paramMap.put("relation_internal_id", relationInternalId);

        String SQL_DELETE_CHILD_RELATIONSHIP = SQL_DELETE_RESOURCE
                + ((resourceUuid == null) ? "" : "    AND resource_id = :resource_id \n");

        if (resourceUuid != null)
        {
            paramMap.put("resource_id", resourceUuid);
        }
        logSqlStatement(SQL_DELETE_CHILD_RELATIONSHIP, paramMap);

        long begin = System.currentTimeMillis();
        int numRowsDeleted = getNamedParameterJdbcTemplate().update(SQL_DELETE_CHILD_RELATIONSHIP, paramMap);
        long duration = System.currentTimeMillis() - begin;
        profileLogger.info("QUERYPROFILE: deleteChildRelationship, execTime: {} ms, sql: {}, paramMap: {}", duration,
                SQL_DELETE_CHILD_RELATIONSHIP, ((paramMap == null) ? "null" : paramMap));
        logger.debug("deleteChildRelationship(): resourceUuid: {}, relationInternalId: {}, numRowsDeleted: {} ",
                resourceUuid, relationInternalId, numRowsDeleted);
        return numRowsDeleted;
    }

    @Override
    public int deleteChildRelationship(UUID resourceUuid, UUID relationResourceUuid)
    {

        Validate.notNull(resourceUuid);
        Validate.notNull(relationResourceUuid);

        final String SQL_DELETE_RESOURCE = "DELETE FROM hd_resource_relationship_history \n"
                + "WHERE relation_resource_id IN ( \n" + "            SELECT resource_id \n"
                + "            FROM hd_resource \n" + "            WHERE relation_resource_id = :relation_resource_id) \n";

        Map<String, Object> paramMap = new HashMap<String, Object>();
        paramMap.put("relation_resource_id", relationResourceUuid);

        String SQL_DELETE_CHILD_RELATIONSHIP = SQL_DELETE_RESOURCE
                + ((resourceUuid == null) ? "" : "    AND resource_id = :resource_id \n");

        if (resourceUuid != null)
        {
            paramMap.put("resource_id", resourceUuid);
        }
        logSqlStatement(SQL_DELETE_CHILD_RELATIONSHIP, paramMap);

        long begin = System.currentTimeMillis();
        int numRowsDeleted = getNamedParameterJdbcTemplate().update(SQL_DELETE_CHILD_RELATIONSHIP, paramMap);
        long duration = System.currentTimeMillis() - begin;
        profileLogger.info("QUERYPROFILE: deleteChildRelationship, execTime: {} ms, sql: {}, paramMap: {}", duration,
                SQL_DELETE_CHILD_RELATIONSHIP, ((paramMap == null) ? "null" : paramMap));
        logger.debug(
                "deleteChildRelationship(): resourceUuid: {}, relationResourceUuid: {}, numRowsDeleted: {} ",
                resourceUuid, relationResourceUuid, numRowsDeleted);
        return numRowsDeleted;
    }

}
