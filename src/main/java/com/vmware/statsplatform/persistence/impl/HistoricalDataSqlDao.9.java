package com.vmware.statsplatform.persistence.impl;

import com.vmware.statsplatform.persistence.his.HistResourceDataSqlImpl;
import com.vmware.statsplatform.persistence.his.IHistoricalDataSqlDao;
import com.vmware.statsplatform.persistence.his.SerializedResourceRow;
import com.vmware.statsplatform.persistence.resource.ResourceKey;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcDaoSupport;

public class HistoricalDataSqlDao extends NamedParameterJdbcDaoSupport implements IHistoricalDataSqlDao {
   private static final Logger logger = LoggerFactory.getLogger(HistoricalDataSqlDao.class);
   private static final Logger profileLogger = LoggerFactory.getLogger("QueryProfiler");

   private class UuidRowMapper implements RowMapper<UUID> {
      @Override
      public UUID mapRow(ResultSet rs, int rowNum) throws SQLException {

         // The cast assumes the driver returns java.util.UUID for a uuid column, as the PostgreSQL
         // driver does. Any other type throws ClassCastException.
         return (UUID) rs.getObject("resource_id");
      }
   }

   /**
    * The ORDER BY inside array_agg makes the digest independent of scan order. The selected column
    * list defines what is hashed, so adding, removing or reordering a column changes every hash
    * and breaks comparison with hashes computed earlier.
    */
   private static final String SQL_GET_RESOURCE_RELATIONSHIPS_HASH = 
         "SELECT MD5(CAST(array_agg(i.* ORDER BY period_start_time, period_end_time, relation_resource_id, relation_type_id) AS text)) AS md5_hash \n"+
         "FROM ( \n"+
         "  SELECT resource_id, relation_resource_id, relation_type_id, period_start_time, period_end_time, relation_internal_id, creation_time, adapter_instance_id \n"+
         "  FROM hd_resource_relationship_history  \n"+
         "  WHERE resource_id = :resource_id \n"+
         ") i; \n";

   /**
    * Like the whole-resource hash but grouped per period_start_time, which narrows a mismatch to
    * one period. row_count comes back with each digest. With no matching rows this returns no rows
    * rather than one NULL row.
    */
   private static final String SQL_GET_RESOURCE_PROPERTIES_HASH_BY_DATE =
         "SELECT \n"+
         "  period_start_time, \n"+
         "  COUNT(*) AS row_count,  \n"+
         "  MD5(CAST(array_agg(i.* ORDER BY period_start_time, period_end_time, property_instance_name) AS text)) AS md5_hash \n"+
         "FROM ( \n"+
         "  SELECT resource_id, period_start_time, period_end_time, property_instance_name, property_value_string, property_category, property_type \n"+
         "  FROM hd_resource_property_history_v \n"+
         "  WHERE resource_id = :resource_id \n"+
         ") i \n"+
         "GROUP BY period_start_time \n"+
         "ORDER BY period_start_time; \n";

   /**
    * Per-period counterpart of the relationship hash. The column list and inner ORDER BY must stay
    * identical to it for the two to hash the same data.
    */
   private static final String SQL_GET_RESOURCE_RELATIONSHIPS_HASH_BY_DATE =
         "SELECT \n"+
         " period_start_time, \n"+
         " COUNT(*) AS row_count,  \n"+
         " MD5(CAST(array_agg(i.* ORDER BY period_start_time, period_end_time, relation_resource_id, relation_type_id) AS text)) AS md5_hash \n"+
         "FROM ( \n"+
         " SELECT resource_id, relation_resource_id, relation_type_id, period_start_time, period_end_time, relation_internal_id, creation_time, adapter_instance_id \n"+
         " FROM hd_resource_relationship_history \n"+
         " WHERE resource_id = :resource_id \n"+
         ") i \n"+
         "GROUP BY period_start_time \n"+
         "ORDER BY period_start_time; \n";

   // Excludes the "resource_version_id" resource property.
         private static final String SQL_GET_SERIALIZED_RESOURCE_PROPERTIES = 
         "SELECT rph.resource_id, rph.property_name, rph.property_instance_name, rph.period_start_time, rph.period_end_time, rph.property_type, rph.property_category, rph.property_value_string \n"+
         "FROM hd_resource_property_history_v rph \n"+
         "WHERE resource_id = :resource_id \n"+
         "  AND property_instance_id != '109882b9-2d70-826b-81a8-879145a4cf13' --resource_version_id \n"+
         "ORDER BY resource_id, property_instance_id, period_start_time; \n";

   // Excludes the "resource_version_id" resource property and is limited to the given period start times.
         private static final String SQL_GET_SERIALIZED_RESOURCE_PROPERTIES_SYNC = 
         "SELECT rph.resource_id, rph.property_name, rph.property_instance_name, rph.period_start_time, rph.period_end_time, rph.property_type, rph.property_category, rph.property_value_string \n"+
         "FROM hd_resource_property_history_v rph \n"+
         "WHERE rph.resource_id = :resource_id \n"+
         "  AND property_instance_id != '109882b9-2d70-826b-81a8-879145a4cf13' --resource_version_id \n"+
         "  AND rph.period_start_time = ANY(:period_start_time_array::bigint[]) \n" 
         + "ORDER BY resource_id, property_instance_id, period_start_time; \n";

         /**
          * The ordering keeps each relation's rows together in start-time order. relation_type_id
          * is usable in ORDER BY even though it is not selected.
          */
         private static final String SQL_GET_SERIALIZED_RESOURCE_RELATIONSHIPS = 
         "SELECT rrh.resource_id, rrh.relation_resource_id, rrh.relation_type, rrh.period_start_time, rrh.period_end_time, rrh.relation_internal_id, rrh.adapter_instance_id, rrh.creation_time \n"+
         "FROM hd_resource_relationship_upsert_v rrh \n"+
         "WHERE rrh.resource_id = :resource_id \n"+
         "ORDER BY rrh.resource_id, rrh.relation_resource_id, rrh.relation_type_id, rrh.period_start_time; \n";

         private static final String SQL_GET_SERIALIZED_RESOURCE_RELATIONSHIPS_SYNC = 
         "SELECT rrh.resource_id, rrh.relation_resource_id, rrh.relation_type, rrh.period_start_time, rrh.period_end_time, rrh.relation_internal_id, rrh.adapter_instance_id, rrh.creation_time \n"+
         "FROM hd_resource_relationship_upsert_v rrh \n"+
         "WHERE rrh.resource_id = :resource_id \n"+
         "    AND rrh.period_start_time = ANY(:period_start_time_array::bigint[]) \n"
         + "ORDER BY rrh.resource_id, rrh.relation_resource_id, rrh.relation_type_id, rrh.period_start_time; \n";

         private static final String SQL_SCHEDULED_INDEX_REBUILD_UPDATE =
         "SELECT sys_scheduled_index_rebuild_update_f(:table_name, :index_name, :now, :last_rebuild_start_time, :last_rebuild_duration, :last_rebuild_status) AS return_code \n";

         /**
          * Returns only indexes already due at :now, earliest first, with ties broken by table and
          * index name for a stable order.
          */
         private static final String SELECT_INDEXES_SCHEDULED_FOR_REBUILD_SQL = 
         "SELECT table_name, index_name, index_create_ddl, next_rebuild_time \n"+
         "FROM sys_schedule_index_rebuild \n"+
         "WHERE next_rebuild_time <= :now \n" + 
         "ORDER BY next_rebuild_time, table_name, index_name; \n";

   @Override
   public Map<UUID, ResourceKey> getHistoricalResourceKeysAtTime(Set<UUID> resourceUuids, long atTime) {
      Validate.notNull(resourceUuids);
      // An empty set returns an empty map without touching the database.
      if (resourceUuids.isEmpty()) {
         return Collections.emptyMap();
      }
      Map<String, Object> paramMap = new HashMap<>();
      paramMap.put("resource_uuid_array",
         new PostgreSQLUuidArray(resourceUuids.toArray(new UUID[resourceUuids.size()])));
      paramMap.put("at_time_millis", atTime);
      logSqlStatement(SQL_GET_RESOURCE_KEYS_AT_TIME, paramMap);
      // The profiled time covers the query and building the result map.
      long begin = System.currentTimeMillis();
      List<ResourceKeyRow> rows =
         getNamedParameterJdbcTemplate().query(
            SQL_GET_RESOURCE_KEYS_AT_TIME,
            paramMap,
            new ResourceKeyRowMapper());
      Map<UUID, ResourceKey> result;
      if (rows.size() > 0) {
         result = new HashMap<>();
         // If the query yields several rows for one id, the last one put wins.
         for (ResourceKeyRow row : rows) {
            result.put(row.getUuid(), row.getResourceKey());
         }
      } else {
         result = Collections.emptyMap();
      }
      long duration = System.currentTimeMillis() - begin;
      profileLogger.info("QUERYPROFILE: getHistoricalResourceKeyAtTime, execTime: {} ms, sql: {}, paramMap: {}", duration, SQL_GET_RESOURCE_KEYS_AT_TIME, ((paramMap == null) ? "null" : paramMap));
      logger.debug("getHistoricalResourceKeyAtTime(): resourceUuid: {}, atTime: {}", resourceUuids, atTime);

      return result;
   }

   @Override
   public ResourceKey getHistoricalResourceKeyAtTime(UUID resourceUuid, long atTime) {
      Validate.notNull(resourceUuid);
      Map<UUID, ResourceKey> result = getHistoricalResourceKeysAtTime(Collections.singleton(resourceUuid), atTime);
      // Keys come from a map, so a single requested id gives zero or one entry. Null means no key
      // was found at that time.
      if (result.size() != 1) {
         return null;
      }
      return result.get(resourceUuid);
   }

   private class ResourceKeyRowMapper implements RowMapper<ResourceKeyRow> {
      @Override
      public ResourceKeyRow mapRow(ResultSet rs, int rowNum) throws SQLException {
         // The key is rebuilt from the stored property_value_string, and the row's resource_id is
         // kept as the map key.
         return new ResourceKeyRow((UUID) rs.getObject("resource_id"),
            HistResourceDataSqlImpl.toResourceKey(rs.getString("property_value_string")));
      }
   }

         private class ResourceKeyRow {
            private final UUID uuid;
            private final ResourceKey resourceKey;

      public ResourceKeyRow(UUID uuid, ResourceKey resourceKey) {
         this.uuid = uuid;
         this.resourceKey = resourceKey;
      }

      /**
       * @return the uuid
       */
      public final UUID getUuid() {
         return uuid;
      }

      /**
       * @return the resourceKey
       */
      public final ResourceKey getResourceKey() {
         return resourceKey;
      }
   }

   @Override
   public List<UUID> getAllLocalHistoricalResourceUuids() {
      // Loads every hd_resource id into memory, in whatever order the database returns.
      long begin = System.currentTimeMillis();
      final String sql = "SELECT resource_id \n"
            + "FROM hd_resource \n";

      List<UUID> rows =
         getNamedParameterJdbcTemplate().query(
            sql,
            new UuidRowMapper());
      long duration = System.currentTimeMillis() - begin;
      profileLogger.info("QUERYPROFILE: getAllLocalHistoricalResourceUuids, execTime: {} ms, sql: {}", duration, sql);
      logger.debug("getAllLocalHistoricalResourceUuids()");

      return rows;
   }

   @Override
   public long deleteResourcePropertiesBeforePurgeTime(long purgeTimeMillis, Collection<UUID> resourceUuids, int batchSize) {
      Validate.notNull(resourceUuids);
      // An empty collection fails here with IllegalArgumentException, and null fails with
      // NullPointerException, before any delete is issued.
      Validate.notEmpty(resourceUuids);
      // Purge times above 9999999999999 are rejected with IllegalArgumentException.
      Validate.isTrue(purgeTimeMillis <= 9999999999999L,
            String.format("Historical data purgeDateMillis parameter must be <= %d",
               9999999999999L),
            new Object[] {});
      purgeTimeMillis = ((purgeTimeMillis > 9999999999999L) ? 9999999999999L : purgeTimeMillis);
      // PostgreSQL DELETE has no LIMIT, so the rows are picked by ctid in a bounded subselect.
      // Each call deletes at most batchSize rows and returns the count, so a repeated call drains
      // the rest. The comparison is strict: with purge time 1000, a row ending at 999 goes and one
      // ending at 1000 stays.
      final String sql = 
     "DELETE FROM hd_resource_property_history \n"+
     "WHERE ctid = ANY(ARRAY( \n"+
     "        SELECT ctid \n"+
     "        FROM hd_resource_property_history \n"+
     "        WHERE period_end_time < :purge_time_millis \n"+
     "            AND resource_id = ANY(:purge_resource_uuid_array::uuid[]) \n"+
     "        LIMIT :batch_size \n"+
     "    )) \n";

      Map<String, Object> paramMap = new HashMap<>();
      paramMap.put("purge_time_millis", purgeTimeMillis);
      paramMap.put("batch_size", Integer.valueOf(batchSize));
      if ( resourceUuids != null ) {
         // The ids are bound as one parameter and cast to uuid[] in the SQL, so the statement text
         // is the same for any number of ids.
         paramMap.put("purge_resource_uuid_array",
            new PostgreSQLUuidArray(resourceUuids.toArray(new UUID[resourceUuids.size()])));
      }
      logSqlStatement(sql, paramMap);
      long begin = System.currentTimeMillis();
      long numRowsDeleted =
         getNamedParameterJdbcTemplate().update(
            sql,
            paramMap);
      long duration = System.currentTimeMillis() - begin;
      profileLogger.info("QUERYPROFILE: deleteResourcePropertiesBeforePurgeTime, execTime: {} ms, sql: {}, paramMap: {}", duration, sql, ((paramMap == null) ? "null" : paramMap));
      logger.debug(
         "deleteResourcePropertiesBeforePurgeTime(): purgeDateMillis: {}, resourceUuids: {}, batchSize: {}, numRowsDeleted: {} ",
         purgeTimeMillis, resourceUuids, batchSize, numRowsDeleted);

      return numRowsDeleted;
   }

   @Override
   public long deleteResourceRelationshipsBeforePurgeTime(long purgeTimeMillis, Collection<UUID> resourceUuids, int batchSize) {
      Validate.notNull(resourceUuids);
      Validate.notEmpty(resourceUuids);
      Validate.isTrue(purgeTimeMillis <= 9999999999999L,
            String.format("Historical data purgeDateMillis parameter must be <= %d",
               9999999999999L),
            new Object[] {});
      purgeTimeMillis = ((purgeTimeMillis > 9999999999999L) ? 9999999999999L : purgeTimeMillis);
      // Same ctid batching as the property purge. At most batchSize relationship rows go per call,
      // and only those whose period_end_time is strictly below the purge time.
      final String sql = 
     "DELETE FROM hd_resource_relationship_history \n"+
     "WHERE ctid = ANY(ARRAY( \n"+
     "        SELECT ctid \n"+
     "        FROM hd_resource_relationship_history \n"+
     "        WHERE period_end_time < :purge_time_millis \n"+
     "            AND resource_id = ANY(:purge_resource_uuid_array::uuid[]) \n"+
     "        LIMIT :batch_size \n"+
     "    )) \n";

      Map<String, Object> paramMap = new HashMap<>();
      paramMap.put("purge_time_millis", purgeTimeMillis);
      paramMap.put("batch_size", Integer.valueOf(batchSize));
      if ( resourceUuids != null ) {
         paramMap.put("purge_resource_uuid_array",
            new PostgreSQLUuidArray(resourceUuids.toArray(new UUID[resourceUuids.size()])));
      }
      logSqlStatement(sql, paramMap);
      long begin = System.currentTimeMillis();
      long numRowsDeleted =
         getNamedParameterJdbcTemplate().update(
            sql,
            paramMap);
      long duration = System.currentTimeMillis() - begin;
      profileLogger.info("QUERYPROFILE: deleteResourceRelationshipsBeforePurgeTime, execTime: {} ms, sql: {}, paramMap: {}", duration, sql, ((paramMap == null) ? "null" : paramMap));
      logger.debug(
         "deleteResourceRelationshipsBeforePurgeTime(): purgeDateMillis: {}, resourceUuids: {}, batchSize: {}, numRowsDeleted: {} ",
         purgeTimeMillis, resourceUuids, batchSize, numRowsDeleted);

      return numRowsDeleted;
   }

   @Override
   public SerializedResourceRow getSerializedResourceRow(UUID resourceId) {
      Validate.notNull(resourceId);

      Map<String, Object> paramMap = new HashMap<>();
      paramMap.put("resource_id", resourceId);

      final String sql =
            "SELECT resource_id, internal_id, creation_time, deletion_time, adapter_kind, resource_kind, resource_name \n"+
            "FROM hd_resource \n"+
            "WHERE resource_id = :resource_id \n";

      logSqlStatement(sql, null);
      long begin = System.currentTimeMillis();
      List<SerializedResourceRow> rows = getNamedParameterJdbcTemplate().query(
            sql,
            new MapSqlParameterSource(paramMap),
            new SerializedResourceRowMapper());
      long duration = System.currentTimeMillis() - begin;
      profileLogger.info("QUERYPROFILE: getSerializedResourceRow, execTime: {} ms, sql: {}", duration, sql);
      logger.debug("getSerializedResourceRow(): count: {}",
         Integer.valueOf(rows.size()));

      // Returns only the first row. With no hd_resource row for the id, get(0) throws
      // IndexOutOfBoundsException.
      return rows.get(0);
   }

    @Override
    public String getHistoricalResourceHash(UUID resourceId, String type) {
        Validate.notNull(resourceId);

        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("resource_id", resourceId);

        String sqlStmt = null;
        // type must be non-null, since equals is called on it. The three accepted values pick the
        // hd_resource, property or relationship digest.
        if(type.equals("resourceHash")) {
            sqlStmt =
                "SELECT MD5(CAST(array_agg(i.*) AS text)) AS md5_hash \n"+
                "FROM ( \n"+
                "  SELECT resource_id, internal_id, creation_time, deletion_time, adapter_kind, resource_kind, resource_name \n"+
                "  FROM hd_resource  \n"+
                "  WHERE resource_id = :resource_id \n"+
                ") i; \n";
        } else if (type.equals("resourcePropertyHash")) {
            sqlStmt =
                "SELECT MD5(CAST(array_agg(i.* ORDER BY period_start_time, period_end_time, property_instance_name) AS text)) AS md5_hash \n"+
                "FROM ( \n"+
                "  SELECT resource_id, period_start_time, period_end_time, property_instance_name, property_value_string, property_category, property_type \n"+
                "  FROM hd_resource_property_history_v  \n"+
                "  WHERE resource_id = :resource_id \n"+
                ") i; \n";
        } else if(type.equals("resourceRelationshipHash")) {
            sqlStmt = SQL_GET_RESOURCE_RELATIONSHIPS_HASH;
        }

        logSqlStatement(sqlStmt, null);
        long begin = System.currentTimeMillis();
        List<String> rows = getNamedParameterJdbcTemplate().query(
                sqlStmt,
                new MapSqlParameterSource(paramMap),
                new HistoricalResourceHashRowMapper());
        long duration = System.currentTimeMillis() - begin;
        profileLogger.info("QUERYPROFILE: getHistoricalResourceHash, execTime: {} ms, sql: {}", duration, sqlStmt);
        logger.debug("getHistoricalResourceHash(): count: {}",
           Integer.valueOf(rows.size()));

        // An aggregate without GROUP BY always yields exactly one row, so get(0) cannot run past
        // the end. When no source rows match, array_agg and MD5 give NULL, which becomes the
        // placeholder text.
        String resultRow = (rows.get(0) == null) ? "<No data available to hash>" : rows.get(0);
        return resultRow;
    }

    public class HistoricalResourceHashRowMapper implements RowMapper<String> {
        @Override
        public String mapRow(ResultSet rs, int rowNum) throws SQLException {
            String row = new String();
            row = rs.getString("md5_hash");

            return row;
        }
    }

    @Override
    public List<HistoricalResourceHashByDateRow> getHistoricalResourceHashByDate(UUID resourceId, String type) {
        Validate.notNull(resourceId);

        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("resource_id", resourceId);

        String sqlStmt = null;
        // type must be non-null. Only the two by-date values select a statement.
        if (type.equals("resourcePropertyHashByDate")) {
            sqlStmt = SQL_GET_RESOURCE_PROPERTIES_HASH_BY_DATE;
        } else if(type.equals("resourceRelationshipHashByDate")) {
            sqlStmt = SQL_GET_RESOURCE_RELATIONSHIPS_HASH_BY_DATE;
        }

        logSqlStatement(sqlStmt, null);
        long begin = System.currentTimeMillis();
        List<HistoricalResourceHashByDateRow> rows = getNamedParameterJdbcTemplate().query(
                sqlStmt,
                new MapSqlParameterSource(paramMap),
                new HistoricalResourceHashByDateRowMapper());
        long duration = System.currentTimeMillis() - begin;
        profileLogger.info("QUERYPROFILE: getHistoricalResourceHashByDate, execTime: {} ms, sql: {}", duration, sqlStmt);
        logger.debug("getHistoricalResourceHashByDate(): count: {}",
           Integer.valueOf(rows.size()));

        return rows;
    }

    /**
     * A non-static inner class, so an instance needs an enclosing DAO. From outside it is created
     * as dao.new HistoricalResourceHashByDateRow().
     */
    public class HistoricalResourceHashByDateRow {
        private Long periodStartTime;
        private Integer rowCount;
        private String hashedData;

        public Long getPeriodStartTime() {
            return periodStartTime;
        }
        public void setPeriodStartTime(Long periodStartTime) {
            this.periodStartTime = periodStartTime;
        }
        public Integer getRowCount() {
            return rowCount;
        }
        public void setRowCount(Integer rowCount) {
            this.rowCount = rowCount;
        }
        public String getHashedData() {
            return hashedData;
        }
        public void setHashedData(String hashedData) {
            this.hashedData = hashedData;
        }
        @Override
        public String toString() {
            return "HistoricalResourceHashByDateRow [periodStartTime=" + periodStartTime
                + ", rowCount="
                + rowCount
                + ", hashedData="
                + hashedData
                + "]";
        }
    }

    public class HistoricalResourceHashByDateRowMapper implements RowMapper<HistoricalResourceHashByDateRow>
    {
        @Override
        public HistoricalResourceHashByDateRow mapRow(ResultSet rs, int rowNum) throws SQLException {
            HistoricalResourceHashByDateRow row = new HistoricalResourceHashByDateRow();
            // getLong and getInt turn SQL NULL into 0, so a null period start or count comes back
            // as 0, not null.
            row.setPeriodStartTime(rs.getLong("period_start_time"));
            row.setRowCount(rs.getInt("row_count"));
            row.setHashedData(rs.getString("md5_hash"));

            return row;
        }
    }

}
