/*
 * Reads and writes rows of the resource table as ResourceDataSqlImpl objects, using the JDBC
 * templates and the converter that this class takes from BasicSqlDao. SQL is built from constant
 * column lists. Metric id arrays either go into the statement text through a %s slot or, on the
 * Postgres batch path, are bound as an array parameter. Full-row reads pass through
 * ResourceDataSqlImplRowCallbackHandler, which drops each row the current user may not access.
 * Id-only queries are filtered the same way afterwards through UserSessionUtils. isPostgres,
 * worked out from the converter's type, picks between the two SQL forms, and converter turns UUIDs
 * and id strings into the value type that the id columns store.
 */
package com.vmware.statsplatform.persistence.impl;

import com.integrien.alive.common.util.CommonConstants;
import com.vmware.statsplatform.persistence.resource.IResourceDataService;
import com.vmware.statsplatform.persistence.resource.ResourceDataSqlImpl;
import com.vmware.statsplatform.persistence.util.UserSessionUtils;
import com.vmware.vcops.platform.api.model.common.param.conditions.StringValueCondition;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.BatchPreparedStatementSetter;
import org.springframework.jdbc.core.PreparedStatementCreator;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;

/**
 * Each method builds and runs its own statements, and the row handlers are created per call. The
 * only state shared between calls is the templates and the converter from the superclass.
 */
public class ResourceSqlDao extends BasicSqlDao {
   
   private static final Logger logger = LoggerFactory.getLogger(ResourceSqlDao.class); 

   /**
    * Insert for a resource that already has an internal id, with 29 positional placeholders. The
    * %s sits in the metric_ids position and is replaced with literal array text by String.format
    * before the statement is prepared, so it uses no parameter index. As a result, credential_id
    * is parameter 9 although it is the tenth column. The setObject indexes in insert must follow
    * this order exactly.
    */
   private static final String INSERT_SQL_WITH_ID =
      "insert into resource \n" +
      "( \n" +
      "resource_id, adapter_kind, resource_kind, resource_name, resource_key \n" +
      ", resource_flag, relationships, adapters, metric_ids \n" +
      ", credential_id, ciq_last_compute_time, ciq_bg_last_compute_time \n" +
      ", ciq_pre_last_compute_time, certificate_ids, creation_time, dt_enabled \n" +
      ", latitude, longitude, monitoring_interval, resource_kind_type \n" +
      ", resource_kind_sub_type, early_warning_alert_enabled, business_tier_info \n" +
      ", group_settings, information, last_maintenance_date, maintenance_expire_date \n" +
      ", migration_source, maintenance_schedule_uuid, internal_id \n" +
      ") \n" +
      "values \n" +
      "( \n" +
      "?,?,?,?,? \n" +
      ", ?, ?, ?, %s \n" +
      ", ?, ?, ? \n" +
      ", ?, ?, ?, ? \n" +
      ", ?, ?, ?, ? \n" +
      ", ?, ?, ? \n" +
      ", ?, ?, ?, ? \n" +
      ", ?, ?, ? ) \n" ;
   
   /**
    * Batch form of the insert with an id. metric_ids moves to the end as placeholder 30 and is
    * bound with setArray. Because the text does not change per row, one prepared statement serves
    * the whole batch. It has 30 placeholders in all.
    */
   private static final String INSERT_SQL_WITH_ID_PS =
         "insert into resource \n" +
         "( \n" +
         "resource_id, adapter_kind, resource_kind, resource_name, resource_key \n" +
         ", resource_flag, relationships, adapters \n" +
         ", credential_id, ciq_last_compute_time, ciq_bg_last_compute_time \n" +
         ", ciq_pre_last_compute_time, certificate_ids, creation_time, dt_enabled \n" +
         ", latitude, longitude, monitoring_interval, resource_kind_type \n" +
         ", resource_kind_sub_type, early_warning_alert_enabled, business_tier_info \n" +
         ", group_settings, information, last_maintenance_date, maintenance_expire_date \n" +
         ", migration_source, maintenance_schedule_uuid, internal_id, metric_ids \n" +
         ") \n" +
         "values \n" +
         "( \n" +
         "?,?,?,?,? \n" +
         ", ?, ?, ? \n" +
         ", ?, ?, ? \n" +
         ", ?, ?, ?, ? \n" +
         ", ?, ?, ?, ? \n" +
         ", ?, ?, ? \n" +
         ", ?, ?, ?, ? \n" +
         ", ?, ?, ?, ? ) \n" ;
   /**
    * Same column layout as INSERT_SQL_WITH_ID but without internal_id, leaving 28 placeholders
    * plus the %s slot. The database fills internal_id, and insert reads it back afterwards.
    */
   private static final String INSERT_SQL_NO_ID = "insert into resource \n" +
                                         "( \n" +
                                         "resource_id, adapter_kind, resource_kind, resource_name, resource_key \n" +
                                         ", resource_flag, relationships, adapters, metric_ids \n" +
                                         ", credential_id, ciq_last_compute_time, ciq_bg_last_compute_time \n" +
                                         ", ciq_pre_last_compute_time, certificate_ids, creation_time, dt_enabled \n" +
                                         ", latitude, longitude, monitoring_interval, resource_kind_type \n" +
                                         ", resource_kind_sub_type, early_warning_alert_enabled, business_tier_info \n" +
                                         ", group_settings, information, last_maintenance_date, maintenance_expire_date \n" +
                                         ", migration_source, maintenance_schedule_uuid \n" +
                                         ") \n" +
                                         "values \n" +
                                         "( \n" +
                                         "?,?,?,?,? \n" +
                                         ", ?, ?, ?, %s \n" +
                                         ", ?, ?, ? \n" +
                                         ", ?, ?, ?, ? \n" +
                                         ", ?, ?, ?, ? \n" +
                                         ", ?, ?, ? \n" +
                                         ", ?, ?, ?, ? \n" +
                                         ", ?, ?) \n";
   
   /**
    * Full-row projection used by every read that builds ResourceDataSqlImpl objects. The suffixes
    * below are appended to it, and its trailing newline keeps SELECT_SQL_UUID's where clause apart
    * from the table name.
    */
   static final String SELECT_SQL =  "select \n"+
         "resource_id, adapter_kind, resource_kind, resource_name, resource_key \n"+
         ", resource_flag, relationships, adapters, metric_ids \n" +
         ", credential_id, ciq_last_compute_time, ciq_bg_last_compute_time \n"+
         ", ciq_pre_last_compute_time, certificate_ids, creation_time, dt_enabled \n"+
         ", latitude, longitude, monitoring_interval, resource_kind_type \n"+
         ", resource_kind_sub_type, early_warning_alert_enabled, business_tier_info \n" +
         ", group_settings, information, last_maintenance_date, maintenance_expire_date \n" +
         ", migration_source, maintenance_schedule_uuid, internal_id \n" +
         " from resource \n";
   
   static final String SELECT_SQL_UUID = SELECT_SQL + "where resource_id = ?";
   /**
    * The "in" variants stop at the keyword. Callers append a parenthesised list from
    * generateResourceIdIn or generateResourceUUIDIn, so those ids become part of the SQL text
    * rather than bound parameters.
    */
   static final String SELECT_SQL_UUIDLIST = SELECT_SQL + " where resource_id in ";
   static final String SELECT_SQL_INTID = SELECT_SQL  + " where internal_id = ?";
   static final String SELECT_SQL_INTIDLIST = SELECT_SQL + " where internal_id in ";
   /**
    * Selects only internal_id, so getByIdListIdOnly can learn which ids exist without building
    * objects.
    */
   static final String SELECT_SQL_INTIDLIST_LIGHT = "select internal_id from resource where internal_id in ";
   
   static final String SELECT_INTID_FROM_RESOURCE = "select internal_id from resource";
   /**
    * The IS NOT NULL filters keep rows without a date or schedule out of the result, so the row
    * handlers that read these queries never see a NULL in those columns.
    */
   static final String SELECT_INTID_FROM_RESOURCE_BY_MANUAL_MAINTENANCE =
         "select internal_id, maintenance_expire_date from resource WHERE maintenance_expire_date IS NOT NULL";
   static final String SELECT_INTID_FROM_RESOURCE_BY_SCHEDULED_MAINTENANCE =
         "select internal_id, maintenance_schedule_uuid from resource WHERE maintenance_schedule_uuid IS NOT NULL";
   
   static final String REMOVE_ALL_RESOURCES_SQL = "delete from resource";
   
   /**
    * Update keyed by internal_id with named parameters. resource_id and internal_id themselves are
    * never changed. The %s for metric_ids is filled the same way as in insert. Every :name here
    * must have a key in the map that update builds, because NamedParameterJdbcTemplate rejects a
    * statement with a parameter that has no value.
    */
   private static final String UPDATE_SQL_WITH_ID = "update resource \n" +
                                           "set adapter_kind = :adapter_kind, resource_kind = :resource_kind, resource_name = :resource_name, \n" +
                                           " resource_key = :resource_key \n" +
                                           ", resource_flag = :resource_flag, relationships = :relationships, adapters = :adapters \n"+
                                           ", metric_ids = %s \n" + 
                                           ", credential_id = :credential_id, ciq_last_compute_time = :ciq_last_compute_time, ciq_bg_last_compute_time = :ciq_bg_last_compute_time \n"+
                                           ", ciq_pre_last_compute_time = :ciq_pre_last_compute_time, certificate_ids = :certificate_ids, creation_time = :creation_time, dt_enabled = :dt_enabled\n" +
                                           ", latitude = :latitude, longitude = :longitude, monitoring_interval = :monitoring_interval, resource_kind_type = :resource_kind_type \n" +
                                           ", resource_kind_sub_type = :resource_kind_sub_type, early_warning_alert_enabled = :early_warning_alert_enabled, business_tier_info = :business_tier_info \n" +
                                           ", group_settings = :group_settings, information = :information, last_maintenance_date = :last_maintenance_date, maintenance_expire_date = :maintenance_expire_date \n" +
                                           ", migration_source = :migration_source \n" +
                                           ", maintenance_schedule_uuid = :maintenance_schedule_uuid \n" +
                                           "where internal_id = :internal_id \n";

   
   /**
    * Inserts one resource; when it has no internal id, the generated one is read back.
    */
   public Integer insert(final ResourceDataSqlImpl data) {
      // Read once, outside the callback, and captured as final so the anonymous creator can choose
      // the metric array text.
      final boolean isPostgres = isPostgres();
      this.getJdbcTemplate().update(new PreparedStatementCreator() {
         @Override
         public PreparedStatement createPreparedStatement(Connection con) throws SQLException {
             // The template depends on whether the caller supplied an internal id: 29 placeholders
             // with one, 28 without. Either way the metric id array text is formatted in before
             // prepareStatement is called.
             String sql = String.format((data.getInternal_id() == null ? INSERT_SQL_NO_ID : INSERT_SQL_WITH_ID), data.getMetricIdSqlArrayString(isPostgres));
             PreparedStatement ret = con.prepareStatement(sql);
             // resource_id goes through converter so the column receives whatever value type the
             // database stores for UUIDs.
             ret.setObject(1, converter.convert(data.getResource_id()) );
             ret.setObject(2, data.getAdapter_kind());
             ret.setObject(3, data.getResource_kind());
             ret.setObject(4, data.getResource_name());
             ret.setObject(5, data.getResource_key());
             ret.setObject(6, data.getResource_flag());
             ret.setObject(7, data.getRelationships());
             ret.setObject(8, data.getAdapters());
             // credential_id is bound at index 9 with the same conversion as resource_id.
             ret.setObject(9, converter.convert(data.getCredential_id()));
             ret.setObject(10, data.getCiq_last_compute_time());
             ret.setObject(11, data.getCiq_bg_last_compute_time());
             ret.setObject(12, data.getCiq_pre_last_compute_time());
             ret.setObject(13, data.getCertificate_ids());
             ret.setObject(14, data.getCreation_time());
             ret.setObject(15, data.getDt_enabled());
             ret.setObject(16, data.getLatitude());
             ret.setObject(17, data.getLongitude());
             ret.setObject(18, data.getMonitoring_interval());
             ret.setObject(19, data.getResource_kind_type());
             ret.setObject(20, data.getResource_kind_sub_type());
             ret.setObject(21, data.getEarly_warning_alert_enabled());
             ret.setObject(22, data.getBusiness_tier_info());
             ret.setObject(23, data.getGroup_settings());
             ret.setObject(24, data.getInformation());
             ret.setObject(25, data.getLast_maintenance_date());
             ret.setObject(26, data.getMaintenance_expire_date());
             ret.setObject(27, data.getMigration_source());
             ret.setObject(28, converter.convert(data.getMaintenanceScheduleUUID()));
             // Index 29 exists only in INSERT_SQL_WITH_ID, so it is bound only in that case.
             if (data.getInternal_id() != null) {
                ret.setObject(29, data.getInternal_id());
             }
             return ret;
         }
      });
      // With a caller-supplied id there is nothing to read back.
      if (data.getInternal_id() != null) {
         return data.getInternal_id();
      }
      else {
         // The generated id is found by a second query on resource_id. queryForObject needs
         // exactly one row, so resource_id must identify the new row uniquely, or Spring throws a
         // data access exception.
         final Object resourceId = converter.convert(data.getResource_id());
         Integer retVal = this.getJdbcTemplate().queryForObject("select internal_id from resource where resource_id = ?", 
               new Object[]{resourceId}, Integer.class);
         return retVal;
      }
   }

   /**
    * Query resources having maintenance expire date populated out of resource table and build maps
    * with internal_id and expire date.
    * 
    * @return Map of internal_id and maintenance_expire_date
    */
   Map<Integer, Long> getManuallyMaintainedResource() {
      final Map<Integer, Long> intIdToMainExpDate = new HashMap<Integer, Long>();
      this.getJdbcTemplate().query(SELECT_INTID_FROM_RESOURCE_BY_MANUAL_MAINTENANCE, new RowCallbackHandler() {

         @Override
         public void processRow(ResultSet rs) throws SQLException {
            // The where clause excludes NULL dates, so getLong never returns the 0 that JDBC gives
            // for NULL. A later row with the same internal_id would replace the earlier map entry.
            final int internal_id = rs.getInt("internal_id");
            final long maintenance_expire_date = rs.getLong("maintenance_expire_date");
            intIdToMainExpDate.put(internal_id, maintenance_expire_date);
         }
      });
      return intIdToMainExpDate;
   }

   /**
    * Maps internal_id to the maintenance schedule UUID for each resource that has one. The column
    * is read as Object because its Java type depends on how the driver maps it.
    */
   Map<Integer, UUID> getScheduledMaintainedResources() {
      final Map<Integer, UUID> intIdToMainExpDate = new HashMap<Integer, UUID>();

      this.getJdbcTemplate().query(SELECT_INTID_FROM_RESOURCE_BY_SCHEDULED_MAINTENANCE,
            new RowCallbackHandler() {

               @Override
               public void processRow(ResultSet rs) throws SQLException {
                  int internal_id = rs.getInt("internal_id");
                  Object maintenance_schedule_uuid = rs.getObject("maintenance_schedule_uuid");
                  // A value the driver already returns as java.util.UUID is stored directly.
                  // Otherwise it is cast to String and parsed, so any other type throws
                  // ClassCastException and malformed text makes UUID.fromString throw
                  // IllegalArgumentException.
                  if (maintenance_schedule_uuid instanceof UUID) {
                     intIdToMainExpDate.put(internal_id, (UUID) maintenance_schedule_uuid);
                  } else {
                     intIdToMainExpDate.put(internal_id, UUID.fromString((String) maintenance_schedule_uuid));
                  }
               }
            });
      return intIdToMainExpDate;
   }

   /**
    * Returns null both when no row has this internal id and when the handler dropped the row
    * because the current user lacks access. Callers cannot tell these two cases apart.
    */
   public ResourceDataSqlImpl getById(Integer id) {
      ResourceDataSqlImplRowCallbackHandler handler = new ResourceDataSqlImplRowCallbackHandler();
      this.getJdbcTemplate().query(SELECT_SQL_INTID, new Object[] { id }, handler);
      return handler.getOneResult();
   }
   
   /**
    * Fetch the resources matching input adapterKind, resourceKind and resourceName.
    */
   public List<Integer> fetchMatchingResources(String adapterKind, String resourceKind, String resourceName) {
      // Starts from an unfiltered query and adds one case-insensitive equality for each non-empty
      // argument. isFirstArg makes the first clause open with where and later ones with and. For
      // example, adapterKind "A", resourceKind null and resourceName "n" give "select internal_id
      // from resource where UPPER(adapter_kind) = UPPER(?) and UPPER(resource_name) = UPPER(?)"
      // with args [A, n]. With all three empty there is no where clause and every id is fetched.
      String sql = SELECT_INTID_FROM_RESOURCE;
      List<Object> argsList = new ArrayList<Object>();
      boolean isFirstArg = true;
      if (!StringUtils.isEmpty(adapterKind)) {
         sql = appendWhereOrAndClause(sql, isFirstArg);
         isFirstArg = false;
         sql += "UPPER(adapter_kind) = UPPER(?)";
         argsList.add(adapterKind);
      }
      if (!StringUtils.isEmpty(resourceKind)) {
         sql = appendWhereOrAndClause(sql, isFirstArg);
         isFirstArg = false;
         sql += "UPPER(resource_kind) = UPPER(?)";
         argsList.add(resourceKind);
      }
      if (!StringUtils.isEmpty(resourceName)) {
         sql = appendWhereOrAndClause(sql, isFirstArg);
         isFirstArg = false;
         sql += "UPPER(resource_name) = UPPER(?)";
         argsList.add(resourceName);
      }
      // Each clause and its argument are added together, so the order of argsList matches the
      // order of the ? marks. The HashSet built below removes duplicates and also loses the row
      // order before the access filter runs.
      List<Integer> results = this.getJdbcTemplate().queryForList(sql, argsList.toArray(), Integer.class);
   
      // Lets limit the list of resources to only what the current user has access to.
      return new ArrayList<>(UserSessionUtils.retainAllowedResources(new HashSet<>(results)));
   }
   
   /**
    * SELECT_INTID_FROM_RESOURCE has no trailing space, so the leading space in both branches keeps
    * the keywords apart from the table name.
    */
   private String appendWhereOrAndClause(String sql, boolean isFirstArg) {
      if (isFirstArg) {
         return sql + " where ";
      } else {
         return sql + " and ";
      }
   }


   /**
    * Reads every row with the full projection. Rows the current user may not access are dropped by
    * the handler, so the list can be shorter than the table.
    */
   public List<ResourceDataSqlImpl> getAllResources() {
      ResourceDataSqlImplRowCallbackHandler handler = new ResourceDataSqlImplRowCallbackHandler();
      this.getJdbcTemplate().query(SELECT_SQL, handler);
      return handler.getResults();      
   }
   
   /**
    * On a non-Postgres database each resource goes through insert, each with its own statement
    * and, for resources lacking an internal id, its own read-back. On Postgres all resources go
    * into one JDBC batch on INSERT_SQL_WITH_ID_PS. No generated ids are returned either way.
    */
   public void insertMigratedResources(final List<ResourceDataSqlImpl> resourceList) {
      final boolean isPostgres = isPostgres();
      if( !isPostgres ) {
         for( ResourceDataSqlImpl oneResource : resourceList ) {
            this.insert(oneResource);
         }
         return;
      }
      // The batch text is fixed, so metric ids are bound per row at index 30 as an array instead
      // of being formatted into the SQL.
      this.getJdbcTemplate().batchUpdate(INSERT_SQL_WITH_ID_PS, 
            new BatchPreparedStatementSetter() {
               @Override
               public void setValues(PreparedStatement ret, int i) throws SQLException {
                  // Spring calls setValues once for each i from 0 to getBatchSize() - 1, and each
                  // i picks the matching list element.
                  ResourceDataSqlImpl data = resourceList.get(i);
                  ret.setObject(1, converter.convert(data.getResource_id()) );
                  ret.setObject(2, data.getAdapter_kind());
                  ret.setObject(3, data.getResource_kind());
                  ret.setObject(4, data.getResource_name());
                  ret.setObject(5, data.getResource_key());
                  ret.setObject(6, data.getResource_flag());
                  ret.setObject(7, data.getRelationships());
                  ret.setObject(8, data.getAdapters());
                  
                  //metric ids object below
                  ret.setObject(9, converter.convert(data.getCredential_id()));
                  ret.setObject(10, data.getCiq_last_compute_time());
                  ret.setObject(11, data.getCiq_bg_last_compute_time());
                  ret.setObject(12, data.getCiq_pre_last_compute_time());
                  ret.setObject(13, data.getCertificate_ids());
                  ret.setObject(14, data.getCreation_time());
                  ret.setObject(15, data.getDt_enabled());
                  ret.setObject(16, data.getLatitude());
                  ret.setObject(17, data.getLongitude());
                  ret.setObject(18, data.getMonitoring_interval());
                  ret.setObject(19, data.getResource_kind_type());
                  ret.setObject(20, data.getResource_kind_sub_type());
                  ret.setObject(21, data.getEarly_warning_alert_enabled());
                  ret.setObject(22, data.getBusiness_tier_info());
                  ret.setObject(23, data.getGroup_settings());
                  ret.setObject(24, data.getInformation());
                  ret.setObject(25, data.getLast_maintenance_date());
                  ret.setObject(26, data.getMaintenance_expire_date());
                  ret.setObject(27, data.getMigration_source());
                  ret.setObject(28, converter.convert(data.getMaintenanceScheduleUUID()));
                  if (data.getInternal_id() != null) {
                     ret.setObject(29, data.getInternal_id());
                  }
                  
                  // Null ids are removed through the iterator of the set returned by
                  // getMetric_ids, because unboxing a null Integer into the int array would throw
                  // NullPointerException. For example, {5, null, 9} becomes an array holding 5 and
                  // 9 in the set's iteration order.
                  Set<Integer> metricIdSet = data.getMetric_ids();
                  int[] metricIdArray = null;
                  if (metricIdSet != null && !metricIdSet.isEmpty()) {
                     // drop null ids before building the int array
                     Iterator<Integer> iter = metricIdSet.iterator();
                     while (iter.hasNext()) {
                        if (iter.next() == null) {
                           iter.remove();
                        }
                     }
                     // The array is sized after the nulls are removed, so every slot gets a value.
                     metricIdArray = new int[metricIdSet.size()];
                     int idx = 0;
                     for (Integer metric : metricIdSet) {
                        metricIdArray[idx] = metric;
                        idx++;
                     }
                  }
                  // A null or empty set leaves metricIdArray null, and it is passed to
                  // PostgreSQLInt4Array as is.
                  ret.setArray(30, new PostgreSQLInt4Array(metricIdArray));
               }

               @Override
               public int getBatchSize() {
                  return resourceList.size();
               }
            });
   }
   
   /**
    * Writes integers in decimal form inside parentheses; for example, [3, 7] becomes "( 3 , 7 ) ".
    * An empty collection would give "(  ) ", which is why both callers return before reaching this
    * method when the list is empty.
    */
   private String generateResourceIdIn( Collection<Integer> idList ) {
      StringBuilder buffer = new StringBuilder();
      buffer.append("( ");
      boolean bFirst = true;
      for( Integer oneId : idList ) {
         if( !bFirst ) {
            buffer.append(" , ");
         }
         buffer.append(oneId);
         bFirst = false;
      }
      buffer.append(" ) ");
      return buffer.toString();
   }
   
   /**
    * Wraps each value in single quotes and doubles any quote inside it, as SQL string literals
    * require. For example, ["a", "b'c"] becomes " ( 'a' , 'b''c' ) ". Unlike the single-UUID
    * lookups, the values are not passed through converter, so they are compared as text.
    */
   private String generateResourceUUIDIn( Collection<String> uuidList ) {
      StringBuilder buffer = new StringBuilder();
      buffer.append(" ( ");
      boolean bFirst = true;
      for( String id : uuidList ) {
         if( !bFirst ) {
            buffer.append(" , ");
         }
         bFirst = false;
         buffer.append("'" + StringUtils.replace(id, "'", "''") + "'");
      }
      buffer.append(" ) ");
      return buffer.toString();      
   }
   
   /**
    * A null or empty input returns an empty list before any SQL is built, so no empty IN list is
    * ever sent.
    */
   public List<ResourceDataSqlImpl> getByIdList(Collection<Integer> idList) {
      if (idList == null || idList.isEmpty()) {
         return Collections.emptyList();
      }
      ResourceDataSqlImplRowCallbackHandler handler = new ResourceDataSqlImplRowCallbackHandler();
      String sql = SELECT_SQL_INTIDLIST + generateResourceIdIn(idList);
      this.getJdbcTemplate().query(sql, handler);
      return handler.getResults();         
   }

   /**
    * Accepts a list of IDs and returns the list of resource IDs (internal IDs) that are associated with
    * the current user (via the session object).
    *
    * @param idList an Integer collection of resource IDs for which we'd like a list of associated resource IDs.
    * @return a list of associated resource IDs (int), a subset of the provided resource IDS.
    *
    */
   public List<Integer> getByIdListIdOnly(Collection<Integer> idList) {
      if (idList == null || idList.isEmpty()) {
         return Collections.emptyList();
      }
      // Only internal_id is selected, so ids in idList with no row drop out here. The access
      // filter below then removes more.
      String sql = SELECT_SQL_INTIDLIST_LIGHT + generateResourceIdIn(idList);

      List<Integer> results = this.getJdbcTemplate().queryForList(sql, Integer.class);

      // Lets limit the list of resources to only what the current user has access to.
      return new ArrayList<>(UserSessionUtils.retainAllowedResources(new HashSet<>(results)));
   }

   /**
    * The UUID is converted in the same way as on insert, so the comparison matches the stored
    * value type.
    */
   public ResourceDataSqlImpl getByUUID(UUID uuid) {
      ResourceDataSqlImplRowCallbackHandler handler = new ResourceDataSqlImplRowCallbackHandler();
      this.getJdbcTemplate().query(SELECT_SQL_UUID, new Object[] { converter.convert(uuid) }, handler);
      return handler.getOneResult();
   }   
   
   public List<ResourceDataSqlImpl> getByUUIDList(Collection<String> uuidList) {
      // The non-empty precondition is checked only by an assert. With assertions off, the caller
      // alone must ensure it.
      assert uuidList != null && !uuidList.isEmpty();
      ResourceDataSqlImplRowCallbackHandler handler = new ResourceDataSqlImplRowCallbackHandler();
      this.getJdbcTemplate().query(SELECT_SQL_UUIDLIST + generateResourceUUIDIn(uuidList), handler);
      return handler.getResults();
   }
   
   /**
    * Loads only resource_id, internal_id and the requested advanced columns for the given UUIDs. A
    * null field set falls back to full rows through getByUUIDList, and an empty set is ruled out
    * by assertion.
    */
   public List<ResourceDataSqlImpl> getAdvancedFieldsByUUIDList(List<String> uuidList,
         Set<IResourceDataService.AdvancedFieldEnumInternal> advancedFields) {
      assert uuidList != null && !uuidList.isEmpty();
      assert advancedFields == null || !advancedFields.isEmpty();
      
      if (advancedFields == null) {
         return getByUUIDList(uuidList);
      }
      
      // For example, {LATITUDE, FLAG} gives "select resource_id, internal_id, latitude,
      // resource_flag from resource where resource_id in " followed by the quoted list. The column
      // order follows the set's iteration order.
      StringBuilder sqlQueryBuilder = new StringBuilder("select resource_id, internal_id");
      
      for (IResourceDataService.AdvancedFieldEnumInternal advancedField : advancedFields) {
         sqlQueryBuilder.append(", ");
         appendAdvancedSqlField(advancedField, sqlQueryBuilder);
      }
      sqlQueryBuilder.append(" from resource where resource_id in ");
      
      
      // The same field set goes to the handler, which passes it to
      // ResourceRowMapper.toResourceDataImpl along with each row.
      ResourceDataSqlImplRowCallbackHandler handler = new ResourceDataSqlImplRowCallbackHandler(advancedFields);
      this.getJdbcTemplate().query(sqlQueryBuilder.toString() + generateResourceUUIDIn(uuidList), handler);
      return handler.getResults();
   }

   /**
    * Maps each advanced field to its column. Several names differ from the enum names: FLAG reads
    * resource_flag, DESCRIPTION reads information, TRUSTED_CERTIFICATE_IDS reads certificate_ids
    * and EARLY_WARNING_ENABLED reads early_warning_alert_enabled. A new enum constant needs a case
    * here, or the default assertion fails when assertions are enabled.
    */
   private static void appendAdvancedSqlField(IResourceDataService.AdvancedFieldEnumInternal advancedField,
         StringBuilder sqlQueryBuilder) {
      assert advancedField != null;
      assert sqlQueryBuilder != null;
      
      switch (advancedField) {
      
      case DT_ENABLED:
         sqlQueryBuilder.append("dt_enabled");
         break;
         
      case MONITORING_INTERVAL:
         sqlQueryBuilder.append("monitoring_interval");
         break;
         
      case EARLY_WARNING_ENABLED:
         sqlQueryBuilder.append("early_warning_alert_enabled");
         break;
         
      case LATITUDE:
         sqlQueryBuilder.append("latitude");
         break;
         
      case LONGITUDE:
         sqlQueryBuilder.append("longitude");
         break;
         
      case FLAG:
         sqlQueryBuilder.append("resource_flag");
         break;
         
      case LAST_MAINTENANCE_TIME:
         sqlQueryBuilder.append("last_maintenance_date");
         break;
         
      case MAINT_EXPIRATION_TIME:
         sqlQueryBuilder.append("maintenance_expire_date");
         break;
         
      case DESCRIPTION:
         sqlQueryBuilder.append("information");
         break;
         
      case TRUSTED_CERTIFICATE_IDS:
         sqlQueryBuilder.append("certificate_ids");
         break;
         
      case MAINTENANCE_UUID:
         sqlQueryBuilder.append("maintenance_schedule_uuid");
         break;

      default:
         assert false : "unhandled enum value in AdvancedFieldEnum:" + advancedField;
      }
   }
   
   /**
    * Deletes every row in the table, with no filter and no access check.
    */
   public void removeAllResources() {
      this.getJdbcTemplate().execute(REMOVE_ALL_RESOURCES_SQL);
   }

   /**
    * Rewrites all mutable columns of the row whose internal_id matches data. Metric ids are
    * formatted into the text as in insert, and every other value is a named parameter. If data has
    * a null internal id, the clause "internal_id = NULL" matches no row, so nothing changes.
    */
   public void update(ResourceDataSqlImpl data) {
      String sql = String.format(UPDATE_SQL_WITH_ID, data.getMetricIdSqlArrayString(this.isPostgres()));
      
      NamedParameterJdbcTemplate template = this.getNamedParameterJdbcTemplate();
      
      // Value object maps
      Map<String,Object> inputMap = new HashMap<>( 28 );
      
      inputMap.put("adapter_kind", data.getAdapter_kind());
      inputMap.put("resource_kind", data.getResource_kind());
      inputMap.put("resource_name", data.getResource_name());
      inputMap.put("resource_key", data.getResource_key());
      
      inputMap.put("resource_flag", data.getResource_flag());
      inputMap.put("relationships", data.getRelationships());
      inputMap.put("adapters", data.getAdapters());
      // Credential and schedule ids pass through converter, as in insert.
      inputMap.put("credential_id", converter.convert(data.getCredential_id()));
      
      inputMap.put("ciq_last_compute_time", data.getCiq_last_compute_time());
      inputMap.put("ciq_bg_last_compute_time", data.getCiq_bg_last_compute_time());
      inputMap.put("ciq_pre_last_compute_time", data.getCiq_pre_last_compute_time());
      
      inputMap.put("certificate_ids", data.getCertificate_ids());
      inputMap.put("creation_time", data.getCreation_time());
      inputMap.put("dt_enabled", data.getDt_enabled());
      
      inputMap.put("latitude", data.getLatitude());
      inputMap.put("longitude", data.getLongitude());
      inputMap.put("monitoring_interval", data.getMonitoring_interval());
      
      inputMap.put("resource_kind_type", data.getResource_kind_type());
      inputMap.put("resource_kind_sub_type", data.getResource_kind_sub_type());
      inputMap.put("early_warning_alert_enabled", data.getEarly_warning_alert_enabled());
      inputMap.put("business_tier_info", data.getBusiness_tier_info());
      
      inputMap.put("group_settings", data.getGroup_settings());
      inputMap.put("information", data.getInformation());
      inputMap.put("last_maintenance_date", data.getLast_maintenance_date());
      inputMap.put("maintenance_expire_date", data.getMaintenance_expire_date());
      
      inputMap.put("migration_source", data.getMigration_source());
      inputMap.put("internal_id", data.getInternal_id());
      
      inputMap.put("maintenance_schedule_uuid", converter.convert(data.getMaintenanceScheduleUUID()));
      
      
      // The affected row count is ignored, so an update that matches no row raises no error.
      template.update(sql, inputMap);
   }
   
   static String DELETE_BY_UUID = "delete from  resource where resource_id = ?";
   
   /**
    * Removes the row itself, whereas markDelete keeps the row and only changes its flag.
    */
   public void delete(String uuid) {
      this.getJdbcTemplate().update(DELETE_BY_UUID, new Object[] { converter.convert( uuid) } );   
   }
   
   /**
    * The flag value comes from the enum name and is written into the SQL text when the class
    * loads. Only resource_id is a bound parameter.
    */
   static String MARK_DELETE_BY_UUID = "update resource set resource_flag = '" + CommonConstants.ResourceFlagEnum.RESOURCE_STATE_DELETE.name() + "' where resource_id = ?";
   private static final String UPDATE_CREDENTIAL_SQL="UPDATE resource SET credential_id=? WHERE resource_id=?";
   /**
    * Joins resource to credential on credential_id and matches the lowercased credential name with
    * LIKE against the bound pattern.
    */
   private static final String QUERY_BY_CREDENTIAL_KEY_SQL = "SELECT r.resource_id FROM resource r, credential c " +
                                                             " WHERE lower(c.credential_name) LIKE :searchString " +
                                                             " AND c.credential_id = r.credential_id";

   /**
    * Sets resource_flag to RESOURCE_STATE_DELETE's name and keeps the row, so later reads still
    * return the resource with that flag.
    */
   public void markDelete(String uuid) {
      this.getJdbcTemplate().update(MARK_DELETE_BY_UUID, new Object[] { converter.convert( uuid) } );
   }
   
   /**
    * A UUIDToStringConverter means UUIDs are stored as strings, which this method takes to mean a
    * non-Postgres database. Any other converter counts as Postgres. The answer drives the
    * metric-array text in insert and update and the choice of path in insertMigratedResources.
    */
   @Override
   public boolean isPostgres() {
      return !(converter instanceof UUIDToStringConverter);
   }

   /**
    * Sets credential_id for every listed resource in one JDBC batch, and a null credentialId
    * clears the column. A null or empty list returns without touching the database.
    */
   public void updateCredentialId( final List<String> resourceIds, final UUID credentialId ) {
      if( resourceIds == null || resourceIds.isEmpty()) return;
      
      // Converted once outside the setter, since every row in the batch gets the same value.
      final Object cid = (credentialId == null ? null : converter.convert( credentialId ));
      this.getJdbcTemplate().batchUpdate( UPDATE_CREDENTIAL_SQL, 
            new BatchPreparedStatementSetter()
            {
               public void setValues( PreparedStatement ps, int i )
                     throws SQLException
               {
                  String resourceId = resourceIds.get( i );
                  assert resourceId != null;
                  // The indexes follow UPDATE_CREDENTIAL_SQL: the credential value first, the
                  // resource id second.
                  int index = 1;
                  ps.setObject( index++, cid );
                  ps.setObject( index++, converter.convert(resourceId) );
               }
               public int getBatchSize()
               {
                  return resourceIds.size();
               }
            });
   }
   
   /**
    * Returns the UUID strings of resources whose credential name contains matchString regardless
    * of case, keeping only those the current user may access. A null or empty match returns an
    * empty set without querying.
    */
   public Set<String> queryByCredentialKey( String matchString ) {
      if ((matchString == null) || (matchString.isEmpty())) {
         return Collections.<String>emptySet();
      }
      
      // For example, "Prod" becomes "%prod%". Any % or _ in the input also acts as a LIKE
      // wildcard.
      String searchString = "%" + matchString.toLowerCase() + "%";
      
      List<String> rows = null;
      try{
         rows = this.getNamedParameterJdbcTemplate().query(QUERY_BY_CREDENTIAL_KEY_SQL, 
            Collections.singletonMap("searchString", searchString),
            new ResourceIdRowMapper());
      }
      catch(EmptyResultDataAccessException exception){
         return Collections.<String>emptySet();
      }
      if( rows == null ) return Collections.<String>emptySet();

      return UserSessionUtils.retainAllowedResourceUUIDs(new HashSet<String>(rows));
   }
   
   public Set<String> queryByInformation(String matchString, StringValueCondition.StringConditionOperator operator, boolean isPositiveCheck) {
      if ((matchString == null) || (matchString.isEmpty())) {
         return Collections.<String>emptySet();
      }
      
      if (operator == null) {
         throw new IllegalArgumentException("condition operator cannot be null.");
      }
      
      String searchString = null;
      
      StringBuilder queryBuilder = new StringBuilder("SELECT resource_id FROM resource WHERE lower(information) ");
      
      // CONTAINS with isPositiveCheck false and "Abc" gives "lower(information) NOT LIKE
      // :searchString" bound to "%abc%". EQUALS with true gives "= :searchString" bound to "abc".
      // Rows whose information is NULL satisfy neither form, since comparisons with NULL are
      // unknown, so they are never returned even for negative checks.
      switch (operator) {
      
      case CONTAINS:
         if (!isPositiveCheck) {
            queryBuilder.append("NOT ");
         }
         queryBuilder.append("LIKE :searchString");
         searchString = "%" + matchString.toLowerCase() + "%";
         break;
         
      case EQUALS:
         if (isPositiveCheck) {
            queryBuilder.append("= ");
         } else {
            queryBuilder.append("<> ");
         }
         queryBuilder.append(":searchString");
         searchString = matchString.toLowerCase();
         break;

      // Any other operator leaves searchString null, and the assertion below catches this only
      // when assertions are enabled.
      default:
         assert false : "unhandled condition operator";
         break;
      }

      assert searchString != null : "unhandled condition operator";
      
      List<String> rows = null;
      try{
         rows = this.getNamedParameterJdbcTemplate().query(queryBuilder.toString(), 
            Collections.singletonMap("searchString", searchString),
            new ResourceIdRowMapper());
      }
      catch(EmptyResultDataAccessException exception){
         return Collections.<String>emptySet();
      }
      if( rows == null ) return Collections.<String>emptySet();

      return UserSessionUtils.retainAllowedResourceUUIDs(new HashSet<String>(rows));
   }

   /**
    * Fetch the METRICS IDS for a given Resource Adapter and Resource Kind
    */
   public Set<Integer> getMetricIds(String adapterKind, String resourcdKind) {
      // Returns the union of metric ids across all resources whose adapter and resource kind equal
      // the arguments. A null or empty argument returns an empty set without querying.
      if (adapterKind == null || resourcdKind == null || adapterKind.isEmpty() || resourcdKind.isEmpty()) {
         return Collections.<Integer>emptySet();
      }
      
      StringBuilder sb = new StringBuilder("select metric_ids from resource where adapter_kind=?");
      sb.append(" and resource_kind=?");
      // The handler merges each row's metric id set, so an id shared by several resources appears
      // once.
      ResourceDataMetricIdsRowCallbackHandler handler = new ResourceDataMetricIdsRowCallbackHandler();

      this.getJdbcTemplate().query(sb.toString(), new Object[] { adapterKind, resourcdKind }, handler);

      return handler.getResults();
   }
   
   /** This method gets the unique metric Ids from resources for the provided range of resources. The result is set
    *  to the set that is passed as a parameter
    * 
    * @param startResId the starting resource
    * @param endResId the end resource
    * @param metricIdSet the set to populate
    */
   public void getUniqueMetricIdSet(Integer startResId, Integer endResId, Set<Integer> metricIdSet) {
      // For example, startResId 100 and endResId 199 give "internal_id >= :low and internal_id <=
      // :high", which includes both ends. A null endResId leaves the range open at the top. Ids
      // are added to the caller's set without clearing it.
      StringBuilder sb = new StringBuilder("select metric_ids from resource where internal_id >= :low");
      if (endResId != null) {
         sb.append(" and internal_id <= :high");
      }
      UniqueMetricIdsCallbackHandler handler = new UniqueMetricIdsCallbackHandler(metricIdSet);
      
      MapSqlParameterSource params = new MapSqlParameterSource("low", startResId);
      
      if (endResId != null) {
         params.addValue("high", endResId);
      }
      
      this.getNamedParameterJdbcTemplate().query(sb.toString(), params, handler);
            
      return;
   }
   
   /**
    * On an empty table max returns NULL. queryForObject then yields null, and unboxing it into int
    * throws NullPointerException.
    */
   public int getMaxResourceId() {
      String query = "select max(internal_id) from resource";
      
      return this.getJdbcTemplate().queryForObject(query, Integer.class);
   }
   
   /**
    * Adds into the set the caller owns rather than a new one, so repeated range queries can build
    * up one set.
    */
   class UniqueMetricIdsCallbackHandler implements RowCallbackHandler {
      Set<Integer> setToAdd;
      
      public UniqueMetricIdsCallbackHandler(Set<Integer> currentSet) {
         setToAdd = currentSet;
      }
      
      @Override
      public void processRow(ResultSet rs) throws SQLException {
         Set<Integer> data = ResourceRowMapper.toMetricIdSet(rs);
         setToAdd.addAll(data);
      }
   }
   
   /**
    * Owns a fresh HashSet, so metric ids that repeat across rows collapse into one entry.
    */
   class ResourceDataMetricIdsRowCallbackHandler implements RowCallbackHandler {
      private Set<Integer> results;
      
      public ResourceDataMetricIdsRowCallbackHandler() {
         results = new HashSet<>();
      }

      @Override
      public void processRow(ResultSet rs) throws SQLException {
         Set<Integer> data = ResourceRowMapper.toMetricIdSet(rs);
         results.addAll(data);
      }
      
      public Set<Integer> getResults() {
         return results;
      }      
   }
   
   /**
    * Turns each row into a ResourceDataSqlImpl and keeps it only if the current user may access
    * its internal id. Because filtering happens row by row during the query, results never holds a
    * row outside the user's access. A null advancedFields means the full projection was selected.
    */
   class ResourceDataSqlImplRowCallbackHandler implements RowCallbackHandler {
      private final List<ResourceDataSqlImpl> results;
      private final Set<IResourceDataService.AdvancedFieldEnumInternal> advancedFields;
      public ResourceDataSqlImplRowCallbackHandler() {
         this(null);
      }
      
      public ResourceDataSqlImplRowCallbackHandler(Set<IResourceDataService.AdvancedFieldEnumInternal> advancedFields) {
         results = new ArrayList<>();
         this.advancedFields = advancedFields;
      }

      @Override
      public void processRow(ResultSet rs) throws SQLException {
         // advancedFields tells the mapper which subset of columns the query selected.
         ResourceDataSqlImpl data = ResourceRowMapper.toResourceDataImpl(rs, advancedFields);
         if (UserSessionUtils.checkIfCurrentUserHasAccessToResource(data.getInternal_id())) {
            results.add(data);
         }
      }
      
      public List<ResourceDataSqlImpl> getResults() {
         return results;
      }
      
      /**
       * Returns the first row that passed the access check, in query order, or null when none did.
       */
      public ResourceDataSqlImpl getOneResult() {
         if (results != null && results.size() > 0) {
            return results.get(0);
         }
         return null;
      }

   }  

}
