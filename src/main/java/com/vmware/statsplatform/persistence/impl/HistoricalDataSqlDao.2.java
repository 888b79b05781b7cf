package com.vmware.statsplatform.persistence.impl;
import com.vmware.statsplatform.persistence.his.HistResourceDataSqlImpl;
import com.vmware.statsplatform.persistence.his.IHistoricalDataSqlDao;
import com.vmware.vcops.platform.common.ObjectType;
import com.vmware.vcops.platform.common.XDBDocumentID;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcDaoSupport;

/**
 * Reads historical resource data from the hd_* tables through named-parameter JDBC. A DataSource
 * or JdbcTemplate must be set on this DAO before any query runs.
 */
public class HistoricalDataSqlDao extends NamedParameterJdbcDaoSupport implements IHistoricalDataSqlDao {

    private static final Logger logger = LoggerFactory.getLogger(HistoricalDataSqlDao.class);
    private static final Logger profileLogger = LoggerFactory.getLogger("QueryProfiler");
	
	/**
	 * This mapper builds HISTORICAL_RESOURCE document ids from the resource UUID text and the
	 * internal id.
	 */
	private class HistoricalResourceIdRowMapper implements RowMapper<XDBDocumentID> {
		@Override
		public XDBDocumentID mapRow(ResultSet rs, int rowNum) throws SQLException {
			// resource_id must come back from the driver as a java.util.UUID. Any other type fails
			// this cast with ClassCastException.
			XDBDocumentID xdbDocId = new XDBDocumentID(
					ObjectType.HISTORICAL_RESOURCE, 
					((UUID) rs.getObject("resource_id")).toString(), 
					rs.getInt("internal_id"));
			return xdbDocId;
		}
	}
	
	@Override
	public List<XDBDocumentID> getHistoricalResourceIdsRelatedToResource(UUID relationResourceId) {
		// A null id throws NullPointerException before any SQL is built or logged.
		Validate.notNull(relationResourceId);

		// prepare sql and paramMap
		String sql = 
		"SELECT DISTINCT r.resource_id, r.internal_id \n" +
		"FROM hd_resource_relationship_history hrr \n" +
		"JOIN hd_resource r \n" +
		"    ON r.resource_id = hrr.resource_id   \n" +
		"WHERE hrr.relation_resource_id = :relation_resource_id \n";
		Map<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put("relation_resource_id", relationResourceId);

		logSqlStatement(sql, paramMap);
		// execute sql and get result
		long start = System.currentTimeMillis();
		// DISTINCT is needed because one resource can have several relationship-history rows for
		// the same related resource. Without it, the same document id would be returned more than
		// once.
		List<XDBDocumentID> row = getNamedParameterJdbcTemplate().query(sql, paramMap, new HistoricalResourceIdRowMapper());

		//record profile log
		long execTime = System.currentTimeMillis() - start;
		// The time measured covers both query execution and row mapping, in milliseconds of
		// wall-clock time.
		profileLogger.info("QUERYPROFILE: getHistoricalResourceIdsRelatedToResource, execTime: {} ms, sql: {}, sqlParam: {}", execTime, sql, paramMap == null ? "null" : paramMap);

		// Only the first row is logged, so a large result does not flood the debug log.
		logger.debug("getHistoricalResourceIdsRelatedToResource(): resourceUuid: {}, rows: {}", relationResourceId, 
				row.isEmpty() ? "null" : row.get(0));

		// An empty result is returned as null, not as an empty list, so callers must check for
		// null.
		return row.isEmpty() ? null : row;
	}
	
	// One pivoted column per resource element; the last column drops its trailing comma.
	private static final String SQL_GET_HISTORICAL_RESOURCE_VERSIONS = 
	"WITH \n" +
	"    resource_element_property_instances AS ( \n" +
	"        SELECT pi.property_instance_id, pi.property_instance_name \n" +
	"        FROM hd_property_instance pi \n" +
	"        JOIN hd_property p \n" +
	"            ON p.property_id = pi.property_id \n" +
	"        JOIN hd_property_category pc \n" +
	"            ON pc.property_category_id = p.property_category_id  \n" +
	"        WHERE pc.property_category = 'RESOURCE_ELEMENT' \n" +
	"    ) \n" +
	", \n" +
	"    logical_resource_versions_in_time_range AS ( \n" +
	"        SELECT resource_id, period_start_time, period_end_time \n" +
	"        FROM ( \n" +
	"            SELECT resource_id, period_start_time, MIN(period_end_time) AS period_end_time \n" +
	"            FROM hd_resource_property_history \n" +
	"            WHERE resource_id = :resource_id  \n" +
	"            GROUP BY resource_id, period_start_time \n" +
	"            ) i \n" +
	"        WHERE period_start_time <= :end_time_millis \n" +
	"          AND period_end_time >= :start_time_millis \n" +
	"    ) \n" +
	"SELECT \n" +
	"    lrv.resource_id, \n" +
	"    lrv.period_start_time, \n" +
	"    MIN(lrv.period_end_time) AS period_end_time, \n" +
	"    MIN(r.internal_id) AS internal_id, \n" +
	"    MIN(r.creation_time) AS creation_time, \n" +
	"    MIN(r.deletion_time) AS deletion_time, \n" +
	"    MIN(CASE WHEN pi.property_instance_name = '##COL_NAME##' AND lrv.period_start_time BETWEEN hrp.period_start_time AND hrp.period_end_time THEN hrp.property_value_string ELSE NULL END) AS ##COL_NAME##, \n".replace("##COL_NAME##", ResourceElement.ADAPTER_KIND.toString()) +
	"    MIN(CASE WHEN pi.property_instance_name = '##COL_NAME##' AND lrv.period_start_time BETWEEN hrp.period_start_time AND hrp.period_end_time THEN hrp.property_value_string ELSE NULL END) AS ##COL_NAME##, \n".replace("##COL_NAME##", ResourceElement.RESOURCE_KIND.toString()) +
	"    MIN(CASE WHEN pi.property_instance_name = '##COL_NAME##' AND lrv.period_start_time BETWEEN hrp.period_start_time AND hrp.period_end_time THEN hrp.property_value_string ELSE NULL END) AS ##COL_NAME##, \n".replace("##COL_NAME##", ResourceElement.RESOURCE_NAME.toString()) +
	"    MIN(CASE WHEN pi.property_instance_name = '##COL_NAME##' AND lrv.period_start_time BETWEEN hrp.period_start_time AND hrp.period_end_time THEN hrp.property_value_string ELSE NULL END) AS ##COL_NAME##, \n".replace("##COL_NAME##", ResourceElement.RESOURCE_KEY.toString()) +
	"    MIN(CASE WHEN pi.property_instance_name = '##COL_NAME##' AND lrv.period_start_time BETWEEN hrp.period_start_time AND hrp.period_end_time THEN hrp.property_value_string ELSE NULL END) AS ##COL_NAME##, \n".replace("##COL_NAME##", ResourceElement.RESOURCE_FLAG.toString()) +
	"    MIN(CASE WHEN pi.property_instance_name = '##COL_NAME##' AND lrv.period_start_time BETWEEN hrp.period_start_time AND hrp.period_end_time THEN hrp.property_value_string ELSE NULL END) AS ##COL_NAME##, \n".replace("##COL_NAME##", ResourceElement.ADAPTER_INFO.toString()) +
	"    MIN(CASE WHEN pi.property_instance_name = '##COL_NAME##' AND lrv.period_start_time BETWEEN hrp.period_start_time AND hrp.period_end_time THEN hrp.property_value_string ELSE NULL END) AS ##COL_NAME##, \n".replace("##COL_NAME##", ResourceElement.METRIC_KEY_ID.toString()) +
	"    MIN(CASE WHEN pi.property_instance_name = '##COL_NAME##' AND lrv.period_start_time BETWEEN hrp.period_start_time AND hrp.period_end_time THEN hrp.property_value_string ELSE NULL END) AS ##COL_NAME##, \n".replace("##COL_NAME##", ResourceElement.CREDENTIAL_ID.toString()) +
	"    MIN(CASE WHEN pi.property_instance_name = '##COL_NAME##' AND lrv.period_start_time BETWEEN hrp.period_start_time AND hrp.period_end_time THEN hrp.property_value_string ELSE NULL END) AS ##COL_NAME##, \n".replace("##COL_NAME##", ResourceElement.LAST_CAPACITY_COMPUTATION_TIME.toString()) +
	"    MIN(CASE WHEN pi.property_instance_name = '##COL_NAME##' AND lrv.period_start_time BETWEEN hrp.period_start_time AND hrp.period_end_time THEN hrp.property_value_string ELSE NULL END) AS ##COL_NAME##, \n".replace("##COL_NAME##", ResourceElement.LAST_BACKGROUND_CAPACITY_COMPUTATION_TIME.toString()) +
	"    MIN(CASE WHEN pi.property_instance_name = '##COL_NAME##' AND lrv.period_start_time BETWEEN hrp.period_start_time AND hrp.period_end_time THEN hrp.property_value_string ELSE NULL END) AS ##COL_NAME##, \n".replace("##COL_NAME##", ResourceElement.LAST_CAPACITY_PRE_COMPUTATION_TRUE_TIME.toString()) +
	"    MIN(CASE WHEN pi.property_instance_name = '##COL_NAME##' AND lrv.period_start_time BETWEEN hrp.period_start_time AND hrp.period_end_time THEN hrp.property_value_string ELSE NULL END) AS ##COL_NAME##, \n".replace("##COL_NAME##", ResourceElement.CERTIFICATE_IDS.toString()) +
	"    MIN(CASE WHEN pi.property_instance_name = '##COL_NAME##' AND lrv.period_start_time BETWEEN hrp.period_start_time AND hrp.period_end_time THEN hrp.property_value_string ELSE NULL END) AS ##COL_NAME##, \n".replace("##COL_NAME##", ResourceElement.DT_ENABLED.toString()) +
	"    MIN(CASE WHEN pi.property_instance_name = '##COL_NAME##' AND lrv.period_start_time BETWEEN hrp.period_start_time AND hrp.period_end_time THEN hrp.property_value_string ELSE NULL END) AS ##COL_NAME##, \n".replace("##COL_NAME##", ResourceElement.LATITUDE.toString()) +
	"    MIN(CASE WHEN pi.property_instance_name = '##COL_NAME##' AND lrv.period_start_time BETWEEN hrp.period_start_time AND hrp.period_end_time THEN hrp.property_value_string ELSE NULL END) AS ##COL_NAME##, \n".replace("##COL_NAME##", ResourceElement.LONGITUDE.toString()) +
	"    MIN(CASE WHEN pi.property_instance_name = '##COL_NAME##' AND lrv.period_start_time BETWEEN hrp.period_start_time AND hrp.period_end_time THEN hrp.property_value_string ELSE NULL END) AS ##COL_NAME##, \n".replace("##COL_NAME##", ResourceElement.MONITORING_INTERVAL.toString()) +
	"    MIN(CASE WHEN pi.property_instance_name = '##COL_NAME##' AND lrv.period_start_time BETWEEN hrp.period_start_time AND hrp.period_end_time THEN hrp.property_value_string ELSE NULL END) AS ##COL_NAME##, \n".replace("##COL_NAME##", ResourceElement.RESOURCE_KIND_TYPE.toString()) +
	"    MIN(CASE WHEN pi.property_instance_name = '##COL_NAME##' AND lrv.period_start_time BETWEEN hrp.period_start_time AND hrp.period_end_time THEN hrp.property_value_string ELSE NULL END) AS ##COL_NAME##, \n".replace("##COL_NAME##", ResourceElement.RESOURCE_KIND_SUBTYPE.toString()) +
	"    MIN(CASE WHEN pi.property_instance_name = '##COL_NAME##' AND lrv.period_start_time BETWEEN hrp.period_start_time AND hrp.period_end_time THEN hrp.property_value_string ELSE NULL END) AS ##COL_NAME##, \n".replace("##COL_NAME##", ResourceElement.EARLY_WARNING_ALERT_ENABLED.toString()) +
	"    MIN(CASE WHEN pi.property_instance_name = '##COL_NAME##' AND lrv.period_start_time BETWEEN hrp.period_start_time AND hrp.period_end_time THEN hrp.property_value_string ELSE NULL END) AS ##COL_NAME##, \n".replace("##COL_NAME##", ResourceElement.BUSINESS_SERVICE_INFO.toString()) +
	"    MIN(CASE WHEN pi.property_instance_name = '##COL_NAME##' AND lrv.period_start_time BETWEEN hrp.period_start_time AND hrp.period_end_time THEN hrp.property_value_string ELSE NULL END) AS ##COL_NAME##, \n".replace("##COL_NAME##", ResourceElement.GROUP_SETTINGS.toString()) +
	"    MIN(CASE WHEN pi.property_instance_name = '##COL_NAME##' AND lrv.period_start_time BETWEEN hrp.period_start_time AND hrp.period_end_time THEN hrp.property_value_string ELSE NULL END) AS ##COL_NAME##, \n".replace("##COL_NAME##", ResourceElement.INFORMATION.toString()) +
	"    MIN(CASE WHEN pi.property_instance_name = '##COL_NAME##' AND lrv.period_start_time BETWEEN hrp.period_start_time AND hrp.period_end_time THEN hrp.property_value_string ELSE NULL END) AS ##COL_NAME##, \n".replace("##COL_NAME##", ResourceElement.LAST_MAINTENCE_TIME.toString()) +
	"    MIN(CASE WHEN pi.property_instance_name = '##COL_NAME##' AND lrv.period_start_time BETWEEN hrp.period_start_time AND hrp.period_end_time THEN hrp.property_value_string ELSE NULL END) AS ##COL_NAME##, \n".replace("##COL_NAME##", ResourceElement.MAINTENANCE_EXPIRATION_TIME.toString()) +
	"    MIN(CASE WHEN pi.property_instance_name = '##COL_NAME##' AND lrv.period_start_time BETWEEN hrp.period_start_time AND hrp.period_end_time THEN hrp.property_value_string ELSE NULL END) AS ##COL_NAME##, \n".replace("##COL_NAME##", ResourceElement.MIGRATION_SOURCE.toString()).replace(", \n", " \n") +
	"FROM hd_resource_property_history hrp \n" +
	"JOIN hd_resource r \n" +
	"    ON hrp.resource_id = r.resource_id \n" +
	"JOIN resource_element_property_instances pi \n" +
	"    ON hrp.property_instance_id = pi.property_instance_id \n" +
	"JOIN logical_resource_versions_in_time_range lrv \n" +
	"    ON lrv.resource_id = r.resource_id \n" +
	"WHERE hrp.period_start_time <= :end_time_millis \n" +
	"    AND hrp.period_end_time >= :start_time_millis \n" +
	"GROUP BY lrv.resource_id, lrv.period_start_time \n" +
	"ORDER BY lrv.period_start_time \n";

	/**
	 * Column labels in SQL_GET_HISTORICAL_RESOURCE_VERSIONS are the ResourceElement toString
	 * values, and this mapper reads them back by the same names. Adding, renaming or dropping an
	 * element means changing both places, or the lookup by name fails. Every pivoted value comes
	 * from property_value_string, even the ones read here as numbers or booleans.
	 */
	private class HistResourceRowMapper implements RowMapper<HistResourceDataSqlImpl> {

		@Override
		public HistResourceDataSqlImpl mapRow(ResultSet rs, int rowNum) throws SQLException {
			HistResourceDataSqlImpl hrds = new HistResourceDataSqlImpl();
			hrds.setResource_id(getNullableObject(rs, "resource_id"));
			hrds.setInternal_id(getNullableInteger(rs, "internal_id"));
			hrds.setCreation_time(getNullableLong(rs, "creation_time"));
			hrds.setPeriod_start_time(getNullableLong(rs, "period_start_time"));
			// A period_end_time of exactly 9999999999999 is stored as null; any other value is
			// read a second time and stored unchanged. The comparison uses equals on a Long, so
			// the column must come back non-null here.
			hrds.setPeriod_end_time(getNullableLong(rs, "period_end_time").equals(Long.valueOf(9999999999999L)) ? null : getNullableLong(rs, "period_end_time"));
			// The version id is the period_start_time column read as text. Two versions of one
			// resource are therefore told apart only by their start time, which matches the GROUP
			// BY in the query.
			hrds.setResource_version_id(getNullableString(rs, "period_start_time"));
			hrds.setAdapter_kind(getNullableString(rs, ResourceElement.ADAPTER_KIND.toString()));
			hrds.setResource_kind(getNullableString(rs, ResourceElement.RESOURCE_KIND.toString()));
			hrds.setResource_name(getNullableString(rs, ResourceElement.RESOURCE_NAME.toString()));
			hrds.setResource_key(getNullableString(rs, ResourceElement.RESOURCE_KEY.toString()));
			hrds.setResource_flag(getNullableString(rs, ResourceElement.RESOURCE_FLAG.toString()));
			hrds.setAdapters(getNullableString(rs, ResourceElement.ADAPTER_INFO.toString()));
			hrds.setMetric_ids(getNullableString(rs, ResourceElement.METRIC_KEY_ID.toString()));
			// The credential id is read as a plain object, not converted to a string like the
			// neighbouring columns.
			hrds.setCredential_id(getNullableObject(rs, ResourceElement.CREDENTIAL_ID.toString()));
			hrds.setCiq_last_compute_time(getNullableLong(rs, ResourceElement.LAST_CAPACITY_COMPUTATION_TIME.toString()));
			hrds.setCiq_bg_last_compute_time(getNullableLong(rs, ResourceElement.LAST_BACKGROUND_CAPACITY_COMPUTATION_TIME.toString()));
			hrds.setCiq_pre_last_compute_time(getNullableLong(rs, ResourceElement.LAST_CAPACITY_PRE_COMPUTATION_TRUE_TIME.toString()));
			hrds.setCertificate_ids(getNullableString(rs, ResourceElement.CERTIFICATE_IDS.toString()));
			hrds.setDt_enabled(getNullableBoolean(rs, ResourceElement.DT_ENABLED.toString()));
			hrds.setLatitude(getNullableDouble(rs, ResourceElement.LATITUDE.toString()));
			hrds.setLongitude(getNullableDouble(rs, ResourceElement.LONGITUDE.toString()));
			hrds.setMonitoring_interval(getNullableInteger(rs, ResourceElement.MONITORING_INTERVAL.toString()));
			hrds.setResource_kind_type(getNullableString(rs, ResourceElement.RESOURCE_KIND_TYPE.toString()));
			hrds.setResource_kind_sub_type(getNullableString(rs, ResourceElement.RESOURCE_KIND_SUBTYPE.toString()));
			hrds.setEarly_warning_alert_enabled(getNullableBoolean(rs, ResourceElement.EARLY_WARNING_ALERT_ENABLED.toString()));
			hrds.setBusiness_tier_info(getNullableString(rs, ResourceElement.BUSINESS_SERVICE_INFO.toString()));
			hrds.setGroup_settings(getNullableString(rs, ResourceElement.GROUP_SETTINGS.toString()));
			hrds.setInformation(getNullableString(rs, ResourceElement.INFORMATION.toString()));
			hrds.setLast_maintenance_date(getNullableLong(rs, ResourceElement.LAST_MAINTENCE_TIME.toString()));
			hrds.setMaintenance_expire_date(getNullableLong(rs, ResourceElement.MAINTENANCE_EXPIRATION_TIME.toString()));
			hrds.setMigration_source(getNullableString(rs, ResourceElement.MIGRATION_SOURCE.toString()));
			return hrds;
		}
		
	}
	
	@Override
	public List<HistResourceDataSqlImpl> getHistoricalResources(UUID resourceUuid, long startTime, long endTime) {
		// A null id throws NullPointerException. The time bounds are not checked and go to the
		// query as they are.
		Validate.notNull(resourceUuid);

		// prepare sql and paramMap
		String sql = SQL_GET_HISTORICAL_RESOURCE_VERSIONS;
		Map<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put("resource_id", resourceUuid);
		// Both bounds are compared directly with the period_start_time and period_end_time
		// columns, so they must use the same time unit as those columns.
		paramMap.put("start_time_millis", startTime);
		paramMap.put("end_time_millis", endTime);

		logSqlStatement(sql, paramMap);
		// execute sql and get result
		long start = System.currentTimeMillis();
		// The query first collapses property history to one version per start time, using the
		// smallest end time for that start. It keeps versions that touch [startTime, endTime],
		// inclusive at both ends. For each version, a property value counts only if its own period
		// contains the version's start time. For example, with startTime 100 and endTime 200, a
		// version running from 50 to 150 is kept, and a property row running from 40 to 60 fills
		// its column. The result is ordered by version start time.
		List<HistResourceDataSqlImpl> row = getNamedParameterJdbcTemplate().query(sql, paramMap, new HistResourceRowMapper());

		//record profile log
		long execTime = System.currentTimeMillis() - start;
		profileLogger.info("QUERYPROFILE: getHistoricalResources, execTime: {} ms, sql: {}, sqlParam: {}", execTime, sql, paramMap == null ? "null" : paramMap);

		// As above, only the first version is logged, or "null" when nothing matched.
		logger.debug("getHistoricalResources(): resourceUuid: {}, startDate: {}, endDate: {}, row: {}", resourceUuid, startTime, endTime, 
				row.isEmpty() ? "null" : row.get(0));

		// As above, no matching versions gives null, not an empty list.
		return row.isEmpty() ? null : row;
	}
	
	/**
	 * This has no WHERE or GROUP BY of its own, and a filter fragment such as the one below is
	 * appended to it. MAX(start) and MIN(end) over the matched rows give the span shared by all of
	 * them. resource_key is pivoted from the RESOURCE_ELEMENT properties only, because of the
	 * category filter in the last join.
	 */
	private static final String SQL_GET_HISTORICAL_RESOURCE_METADATA_BASE = 
	"SELECT \n" +
	"    r.resource_id, \n" +
	"    MIN(r.internal_id) AS internal_id, \n" +
	"    MIN(r.creation_time) AS creation_time, \n" +
	"    MAX(hrp.period_start_time) AS period_start_time, \n" +
	"    MIN(hrp.period_end_time) AS period_end_time, \n" +
	"    MIN(CASE WHEN pi.property_instance_name = '" + ResourceElement.RESOURCE_KEY.toString() + "' THEN hrp.property_value_string ELSE NULL END) AS resource_key \n" +
	"FROM hd_resource r \n" +
	"JOIN hd_resource_property_history hrp \n" +
	"    ON r.resource_id = hrp.resource_id \n" +
	"JOIN hd_property_instance pi \n" +
	"    ON hrp.property_instance_id = pi.property_instance_id \n" +
	"JOIN hd_property p \n" +
	"    ON pi.property_id = p.property_id \n" +
	"JOIN hd_property_category pg \n" +
	"    ON p.property_category_id = pg.property_category_id \n" +
	"    AND pg.property_category = 'RESOURCE_ELEMENT' \n";
	
	/**
	 * at_time matches a property period inclusively at both ends. GROUP BY r.resource_id is
	 * required by the aggregates in the base query and yields at most one row per resource.
	 */
	private static final String SQL_GET_HISTORICAL_RESOURCE_METADATA_WHERE_AT_TIME = 
	"WHERE r.resource_id = :resource_id \n" +
	"    AND :at_time BETWEEN hrp.period_start_time AND hrp.period_end_time \n" +
	"GROUP BY r.resource_id \n";

	/**
	 * Unlike the metadata base, this has no property-category filter. The text ends after the
	 * joins, so any appended WHERE must also group by r.resource_id to satisfy the aggregates.
	 */
	private static final String SQL_GET_HISTORICAL_RESOURCE_DOC_ID_BASE = 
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
	"  ON hrp.property_instance_id = pi.property_instance_id \n";
}
