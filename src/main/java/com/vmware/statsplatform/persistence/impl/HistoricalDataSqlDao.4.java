package com.vmware.statsplatform.persistence.impl;

import com.vmware.statsplatform.persistence.his.HisSerializedResource;
import com.vmware.statsplatform.persistence.his.HistResourceDataSqlImpl;
import com.vmware.statsplatform.persistence.his.IHistoricalDataSqlDao;
import com.vmware.statsplatform.persistence.his.SerializedResourcePropertyRow;
import com.vmware.statsplatform.persistence.his.SerializedResourceRelationshipRow;
import com.vmware.statsplatform.persistence.resource.ResourceProperty;
import com.vmware.vcops.platform.common.ObjectType;
import com.vmware.vcops.platform.common.XDBDocumentID;

import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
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
 * DAO for historical resource data through named-parameter JDBC. All writes go through the
 * *_upsert_v views. The inherited template needs a DataSource or JdbcTemplate set before any
 * method is called.
 */
public class HistoricalDataSqlDao extends NamedParameterJdbcDaoSupport implements IHistoricalDataSqlDao {

	private static final Logger logger = LoggerFactory.getLogger(HistoricalDataSqlDao.class);
	/**
	 * Query timings go to a separately named logger, so they can be enabled or routed apart from
	 * debug output.
	 */
	private static final Logger profileLogger = LoggerFactory.getLogger("QueryProfiler");

	/**
	 * Helper to get historical resource document version id. <p>
	 *
	 * @param resourceInternalId the internal id of the resource
	 * @param atTime requested property value at this time
	 * @return the document id of the historical resource, with the period start time as version id, or null if none
	 */
	@Override
	public XDBDocumentID getHistoricalResourceId(int resourceInternalId, long atTime) {
		Map<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put("internal_id", resourceInternalId);
		paramMap.put("at_time", atTime);

		// A resource is found only when at least one property period covers atTime; BETWEEN
		// includes both period ends, so a time equal to an end still matches.
		final String SQL_GET_HISTORICAL_RESOURCE_DOC_ID =
				"SELECT \n" +
						"    r.resource_id, \n" +
						"    MIN(r.internal_id) AS internal_id, \n" +
						"    MIN(r.creation_time) AS creation_time, \n" +
						"    MAX(hrp.period_start_time) AS period_start_time, \n" +
						"    MIN(hrp.period_end_time) AS period_end_time \n" +
						"FROM hd_resource r \n" +
						"JOIN hd_resource_property_history hrp \n" +
						"  ON r.resource_id = hrp.resource_id \n" +
						"JOIN hd_property_instance pi \n" +
						"  ON hrp.property_instance_id = pi.property_instance_id \n" +
						"WHERE r.internal_id = :internal_id \n" +
						"  AND :at_time BETWEEN hrp.period_start_time AND hrp.period_end_time \n" +
						"GROUP BY r.resource_id \n";

		// The timed span covers query execution and row mapping, measured by wall clock in
		// milliseconds.
		logSqlStatement(SQL_GET_HISTORICAL_RESOURCE_DOC_ID, paramMap);
		long begin = System.currentTimeMillis();
		List<XDBDocumentID> rows = getNamedParameterJdbcTemplate().query(SQL_GET_HISTORICAL_RESOURCE_DOC_ID, paramMap, new HistResourceDocumentIdWithVersionRowMapper());
		long duration = System.currentTimeMillis() - begin;
		profileLogger.info("QUERYPROFILE: getHistoricalResourceId, execTime: {} ms, sql: {}, sqlParam: {}",
				duration,
				SQL_GET_HISTORICAL_RESOURCE_DOC_ID,
				(paramMap == null) ? "null" : paramMap);

		logger.debug("getHistoricalResourceId(): resourceInternalId: {}, docId: {}", resourceInternalId, (rows.isEmpty()) ? null : rows.get(0));

		// Only the first row is used and the query has no ORDER BY; no row yields null.
		return rows.isEmpty()? null : rows.get(0);
	}
	/**
	 * Builds the document id without a version id.
	 */
	private class HistResourceDocumentIdRowMapper implements RowMapper<XDBDocumentID> {
		@Override
		public XDBDocumentID mapRow(ResultSet rs, int rowNum) throws SQLException {
			// resource_id is read with getObject and turned into a string, so the id does not
			// depend on the driver's column type.
			XDBDocumentID docId = new XDBDocumentID(ObjectType.HISTORICAL_RESOURCE, rs.getObject("resource_id").toString(), Integer.valueOf(rs.getInt("internal_id")));
			return docId;
		}
	}
	/**
	 * Same id as the plain mapper, plus the period start time as version id.
	 */
	private class HistResourceDocumentIdWithVersionRowMapper implements RowMapper<XDBDocumentID> {
		@Override
		public XDBDocumentID mapRow(ResultSet rs, int rowNum) throws SQLException {
			XDBDocumentID docId = new XDBDocumentID(ObjectType.HISTORICAL_RESOURCE, rs.getObject("resource_id").toString(), Integer.valueOf(rs.getInt("internal_id")));
			docId.setVersionId(rs.getString("period_start_time"));
			return docId;
		}
	}

	/**
	 * Upserts a serialized historical resource together with its property and relationship rows.
	 * @param resource the serialized resource with its resource, property and relationship rows
	 */
	@Override
	public void upsertHistoricalResourceSerialized(HisSerializedResource resource) {

		// A null resource throws NullPointerException before any id parsing or SQL.
		Validate.notNull(resource);

		// A malformed id string throws IllegalArgumentException here, before any SQL runs.
		UUID resourceId = UUID.fromString(resource.getId().getUUID());
		Validate.notNull(resourceId, "Parameter 'resourceId' cannot be null.", new Object[0]);
		logger.debug("upsertHistoricalResourceSerialized: resource_id {}", resourceId);

		// insert resource
		final String SQL_UPSERT_HISTORICAL_RSRC =
				"INSERT INTO hd_resource_upsert_v \n" +
						"(resource_id, internal_id, creation_time, deletion_time, adapter_kind, resource_kind, resource_name) \n" +
						"VALUES (:resource_id::uuid, :internal_id, :creation_time, :deletion_time, :adapter_kind, :resource_kind, :resource_name) \n";
		// resource_id is bound as a UUID object while the SQL casts it with ::uuid.
		MapSqlParameterSource sqlParam = new MapSqlParameterSource();
		sqlParam.addValue("resource_id", resourceId);
		sqlParam.addValue("internal_id", resource.getResourceRow().getInternalId());
		sqlParam.addValue("creation_time", resource.getResourceRow().getCreationTime());
		sqlParam.addValue("deletion_time", resource.getResourceRow().getDeletionTime());
		sqlParam.addValue("adapter_kind", resource.getResourceRow().getAdapterKind());
		sqlParam.addValue("resource_kind", resource.getResourceRow().getResourceKind());
		sqlParam.addValue("resource_name", resource.getResourceRow().getResourceName());
		// The resource row is written before the property and relationship rows that carry the
		// same resource_id.
		execSqlUpdate(SQL_UPSERT_HISTORICAL_RSRC, sqlParam, "upsertHistoricalResourceSerialized-resource");

		// insert properties
		final String SQL_UPSERT_RESOURCE_PROPERTY =
				"INSERT INTO hd_resource_property_upsert_v \n" +
						"        (resource_id,  period_start_time,  period_end_time,  property_category,  property_type,  property_instance_name,  property_value_string) \n" +
						"VALUES (:resource_id::uuid, :period_start_time, :period_end_time, :property_category, :property_type, :property_instance_name, :property_value_string) \n";
		List<MapSqlParameterSource> sqlParamListProp = new ArrayList<MapSqlParameterSource>();
		// An empty row list skips the batch call, so no empty batch is sent.
		if (!resource.getResourcePropertyRows().isEmpty()) {
			for (SerializedResourcePropertyRow row: resource.getResourcePropertyRows()) {
				// The helper returns the list to keep using, so the result is assigned back on
				// each pass.
				sqlParamListProp = buildSqlParmsPropInsert(
						sqlParamListProp,
						resourceId,
						row.getPeriodStartTime(),
						row.getPropertyCategory(),
						row.getPropertyType(),
						row.getPropertyInstanceName(),
						row.getPropertyValue());
			}
			// Properties are written in a single batch per resource.
			execSqlBatchUpdate(SQL_UPSERT_RESOURCE_PROPERTY, sqlParamListProp, "upsertHistoricalResourceSerialized-properties");
		}

		// relationships
		final String SQL_UPSERT_RESOURCE_RELATIONSHIP =
				"INSERT INTO hd_resource_relationship_upsert_v \n" +
						"        (action,  resource_id,  relation_resource_id,  relation_type,  period_start_time,  period_end_time,  relation_internal_id,  adapter_instance_id,  creation_time) \n" +
						"VALUES (:action, :resource_id::uuid, :relation_resource_id::uuid, :relation_type, :period_start_time, :period_end_time, :relation_internal_id, :adapter_instance_id, :creation_time) \n";
		List<MapSqlParameterSource> sqlParamListRel = new ArrayList<MapSqlParameterSource>();
		if (!resource.getResourceRelationshipRows().isEmpty()) {
			for (SerializedResourceRelationshipRow row: resource.getResourceRelationshipRows()) {
				// Every relationship row from a serialized resource is sent with the action
				// "SYNC".
				sqlParamListRel = buildSqlParmsRelUpsertSync(
						sqlParamListRel,
						"SYNC",
						resourceId,
						row.getRelationResourceId(),
						row.getRelationType(),
						row.getPeriodStartTime(),
						row.getPeriodEndTime(),
						row.getRelationInternalId(),
						row.getAdapterInstanceId(),
						row.getCreationTime());
			}
			// Relationships are written in a single batch per resource, after the properties.
			execSqlBatchUpdate(SQL_UPSERT_RESOURCE_RELATIONSHIP, sqlParamListRel, "upsertHistoricalResourceSerialized-relationships");
		}
	}

	/**
	 * Merges the relationships of an old resource uuid into a new resource uuid through
	 * the database function hd_resource_relationship_merge_process_f.
	 * @param resourceUuidOld the uuid of the old resource
	 * @param resourceUuidNew the uuid of the new resource
	 * @param internalIdNew the internal id of the new resource
	 * @return the result count of the function, or null if no row was returned
	 */
	@Override
	public Integer processResourceRelationshipMerge(UUID resourceUuidOld, UUID resourceUuidNew, Integer internalIdNew) {
		// All three arguments are required, and a null throws NullPointerException before the
		// database function is called.
		Validate.notNull(resourceUuidOld);
		Validate.notNull(resourceUuidNew);
		Validate.notNull(internalIdNew);

		final String SQL_MERGE_RESOURCE_RELATIONSHIP_PROCESS =
				"SELECT hd_resource_relationship_merge_process_f(:resource_id_old, :resource_id_new, :internal_id_new) AS result_count \n";

		Map<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put("resource_id_old", resourceUuidOld);
		paramMap.put("resource_id_new", resourceUuidNew);
		paramMap.put("internal_id_new", internalIdNew);

		logSqlStatement(SQL_MERGE_RESOURCE_RELATIONSHIP_PROCESS, paramMap);
		long begin = System.currentTimeMillis();
		// The function is called through a SELECT, so its single return value arrives as one row
		// in result_count.
		List<Integer> rows = getNamedParameterJdbcTemplate().query(SQL_MERGE_RESOURCE_RELATIONSHIP_PROCESS, paramMap, new ProcessResourceRelationshipMergeRowMapper());
		long duration = System.currentTimeMillis() - begin;
		profileLogger.info("QUERYPROFILE: processResourceRelationshipMerge, execTime: {} ms, sql: {}, sqlParam: {}",
				duration,
				SQL_MERGE_RESOURCE_RELATIONSHIP_PROCESS,
				(paramMap == null) ? "null" : paramMap);

		logger.debug("processResourceRelationshipMerge(): resource_id_old: {}, resource_id_new: {}, internal_id_new: {}, result: {}",
				resourceUuidOld, resourceUuidNew, internalIdNew, (rows.isEmpty() || (null==rows.get(0))) ? "null" : (Serializable)rows.get(0));

		return rows.isEmpty()? null : rows.get(0);
	}
	private class ProcessResourceRelationshipMergeRowMapper implements RowMapper<Integer> {
		@Override
		public Integer mapRow(ResultSet rs, int rowNum) throws SQLException {
			// getInt returns 0 for a SQL NULL, so a null function result comes back as 0; null is
			// returned only when no row comes back at all.
			Integer row = rs.getInt("result_count");
			return row;
		}
	}

	@Override
	public HistResourceDataSqlImpl upsertHistoricalResource(HistResourceDataSqlImpl resource) {
		logger.debug("upsertHistoricalResource: resource_id {}, start_time {}", resource.getResource_id(), resource.getPeriod_start_time());
		// resource id, internal id and creation time are required. Every other field may be null.
		Validate.notNull(resource, "Parameter 'resource' cannot be null.", new Object[0]);
		Validate.notNull(resource.getResource_id(), "Parameter 'resourceId' cannot be null.", new Object[0]);
		Validate.notNull(resource.getInternal_id(), "Parameter 'internalId' cannot be null.", new Object[0]);
		Validate.notNull(resource.getCreation_time(), "Parameter 'creationTime' cannot be null.", new Object[0]);

		// insert resource
		final String SQL_UPSERT_HISTORICAL_RSRC =
				"INSERT INTO hd_resource_upsert_v \n" +
						"(resource_id, internal_id, creation_time, adapter_kind, resource_kind, resource_name) \n" +
						"VALUES (:resource_id::uuid, :internal_id, :creation_time, :adapter_kind, :resource_kind, :resource_name) \n";
		MapSqlParameterSource sqlParam = new MapSqlParameterSource();
		sqlParam.addValue("resource_id", resource.getResource_id());
		sqlParam.addValue("internal_id", resource.getInternal_id());
		sqlParam.addValue("creation_time", resource.getCreation_time());
		// An absent adapter kind, resource kind or name is bound as 0 rather than as SQL NULL.
		sqlParam.addValue("adapter_kind", (resource.getAdapter_kind() == null) ? 0: resource.getAdapter_kind());
		sqlParam.addValue("resource_kind", (resource.getResource_kind() == null) ? 0: resource.getResource_kind());
		sqlParam.addValue("resource_name", (resource.getResource_name() == null) ? 0: resource.getResource_name());
		execSqlUpdate(SQL_UPSERT_HISTORICAL_RSRC, sqlParam, "upsertHistoricalResource-resource");

		// insert properties
		final String SQL_UPSERT_RESOURCE_PROPERTY =
				"INSERT INTO hd_resource_property_upsert_v \n" +
						"        (resource_id,  period_start_time,  period_end_time,  property_category,  property_type,  property_instance_name,  property_value_string) \n" +
						"VALUES (:resource_id::uuid, :period_start_time, :period_end_time, :property_category, :property_type, :property_instance_name, :property_value_string) \n";

		// insert resource property to resource properties table
		UUID resourceId = resource.getResource_id();
		Long periodStartTime = resource.getPeriod_start_time();
		// Fixed resource elements and free resource properties go into one list and one batch. All
		// of them share resourceId and periodStartTime, and they differ only by category and
		// instance name.
		List<MapSqlParameterSource> sqlParamList = new ArrayList<MapSqlParameterSource>();

		// resourceKey information
		sqlParamList = buildSqlParmsPropInsert(sqlParamList, resourceId, periodStartTime, "RESOURCE_ELEMENT", "STRING", ResourceElement.ADAPTER_KIND.toString(), resource.getAdapter_kind());
		sqlParamList = buildSqlParmsPropInsert(sqlParamList, resourceId, periodStartTime, "RESOURCE_ELEMENT", "STRING", ResourceElement.RESOURCE_KIND.toString(), resource.getResource_kind());
		sqlParamList = buildSqlParmsPropInsert(sqlParamList, resourceId, periodStartTime, "RESOURCE_ELEMENT", "STRING", ResourceElement.RESOURCE_NAME.toString(), resource.getResource_name());
		sqlParamList = buildSqlParmsPropInsert(sqlParamList, resourceId, periodStartTime, "RESOURCE_ELEMENT", "STRING", ResourceElement.RESOURCE_KEY.toString(), resource.getResource_key());
		sqlParamList = buildSqlParmsPropInsert(sqlParamList, resourceId, periodStartTime, "RESOURCE_ELEMENT", "STRING", ResourceElement.RESOURCE_FLAG.toString(), resource.getResource_flag());

		sqlParamList = buildSqlParmsPropInsert(sqlParamList, resourceId, periodStartTime, "RESOURCE_ELEMENT", "STRING", ResourceElement.ADAPTER_INFO.toString(), resource.getAdapters());
		sqlParamList = buildSqlParmsPropInsert(sqlParamList, resourceId, periodStartTime, "RESOURCE_ELEMENT", "STRING", ResourceElement.CREDENTIAL_ID.toString(), resource.getCredential_id());

		// capacity compute timestamps
		sqlParamList = buildSqlParmsPropInsert(sqlParamList, resourceId, periodStartTime, "RESOURCE_ELEMENT", "NUMBER", ResourceElement.LAST_CAPACITY_COMPUTATION_TIME.toString(), resource.getCiq_last_compute_time());
		sqlParamList = buildSqlParmsPropInsert(sqlParamList, resourceId, periodStartTime, "RESOURCE_ELEMENT", "NUMBER", ResourceElement.LAST_BACKGROUND_CAPACITY_COMPUTATION_TIME.toString(), resource.getCiq_bg_last_compute_time());
		sqlParamList = buildSqlParmsPropInsert(sqlParamList, resourceId, periodStartTime, "RESOURCE_ELEMENT", "NUMBER", ResourceElement.LAST_CAPACITY_PRE_COMPUTATION_TRUE_TIME.toString(), resource.getCiq_pre_last_compute_time());

		// resource properties
		sqlParamList = buildSqlParmsPropInsert(sqlParamList, resourceId, periodStartTime, "RESOURCE_ELEMENT", "STRING", ResourceElement.CERTIFICATE_IDS.toString(), resource.getCertificate_ids());
		sqlParamList = buildSqlParmsPropInsert(sqlParamList, resourceId, periodStartTime, "RESOURCE_ELEMENT", "STRING", ResourceElement.DT_ENABLED.toString(), resource.getDt_enabled());
		sqlParamList = buildSqlParmsPropInsert(sqlParamList, resourceId, periodStartTime, "RESOURCE_ELEMENT", "STRING", ResourceElement.LATITUDE.toString(), resource.getLatitude());
		sqlParamList = buildSqlParmsPropInsert(sqlParamList, resourceId, periodStartTime, "RESOURCE_ELEMENT", "STRING", ResourceElement.LONGITUDE.toString(), resource.getLongitude());
		sqlParamList = buildSqlParmsPropInsert(sqlParamList, resourceId, periodStartTime, "RESOURCE_ELEMENT", "STRING", ResourceElement.MONITORING_INTERVAL.toString(), resource.getMonitoring_interval());
		sqlParamList = buildSqlParmsPropInsert(sqlParamList, resourceId, periodStartTime, "RESOURCE_ELEMENT", "STRING", ResourceElement.RESOURCE_KIND_TYPE.toString(), resource.getResource_kind_type());
		sqlParamList = buildSqlParmsPropInsert(sqlParamList, resourceId, periodStartTime, "RESOURCE_ELEMENT", "STRING", ResourceElement.RESOURCE_KIND_SUBTYPE.toString(), resource.getResource_kind_sub_type());
		sqlParamList = buildSqlParmsPropInsert(sqlParamList, resourceId, periodStartTime, "RESOURCE_ELEMENT", "STRING", ResourceElement.EARLY_WARNING_ALERT_ENABLED.toString(), resource.getEarly_warning_alert_enabled());

		// other metadata
		sqlParamList = buildSqlParmsPropInsert(sqlParamList, resourceId, periodStartTime, "RESOURCE_ELEMENT", "STRING", ResourceElement.BUSINESS_SERVICE_INFO.toString(), resource.getBusiness_tier_info());
		sqlParamList = buildSqlParmsPropInsert(sqlParamList, resourceId, periodStartTime, "RESOURCE_ELEMENT", "STRING", ResourceElement.GROUP_SETTINGS.toString(), resource.getGroup_settings());
		sqlParamList = buildSqlParmsPropInsert(sqlParamList, resourceId, periodStartTime, "RESOURCE_ELEMENT", "STRING", ResourceElement.INFORMATION.toString(), resource.getInformation());
		sqlParamList = buildSqlParmsPropInsert(sqlParamList, resourceId, periodStartTime, "RESOURCE_ELEMENT", "STRING", ResourceElement.LAST_MAINTENCE_TIME.toString(), resource.getLast_maintenance_date());
		sqlParamList = buildSqlParmsPropInsert(sqlParamList, resourceId, periodStartTime, "RESOURCE_ELEMENT", "STRING", ResourceElement.MAINTENANCE_EXPIRATION_TIME.toString(), resource.getMaintenance_expire_date());

		sqlParamList = buildSqlParmsPropInsert(sqlParamList, resourceId, periodStartTime, "RESOURCE_ELEMENT", "STRING", ResourceElement.MIGRATION_SOURCE.toString(), resource.getMigration_source());

		// resource metrics and properties
		if (!resource.getResourceProperties().isEmpty()) {
			// Entries from getResourceProperties use the category RESOURCE_PROPERTY and their own
			// property type. The fixed entries above all use RESOURCE_ELEMENT.
			for (ResourceProperty property: resource.getResourceProperties()) {
				sqlParamList = buildSqlParmsPropInsert(
						sqlParamList,
						resourceId,
						periodStartTime,
						"RESOURCE_PROPERTY",
						property.getPropertyType().toString(),
						property.getPropertyName(),
						property.getPropertyValue());
			}
		}

		// The return value of the batch call decides whether the version id is set below.
		int propertyCount = execSqlBatchUpdate(SQL_UPSERT_RESOURCE_PROPERTY, sqlParamList, "upsertHistoricalResource-properties");
		if (propertyCount > 0) {
			// The version id is set only when the property batch reports a positive count, and it
			// is the period start as text (1700000000000L becomes "1700000000000"), the same
			// column getHistoricalResourceId reads back as version id.
			resource.setResource_version_id(periodStartTime.toString());
		}
		return resource;
	}


}
