package com.vmware.statsplatform.persistence.impl;

import com.vmware.statsplatform.persistence.XdbVersionDescription;
import com.vmware.statsplatform.persistence.his.HisChangeLogDb;
import com.vmware.statsplatform.persistence.his.HisLifetimeDb;
import com.vmware.statsplatform.persistence.his.HisRelationshipDb;
import com.vmware.statsplatform.persistence.his.HisSerializedResource;
import com.vmware.statsplatform.persistence.his.HistResourceDataSqlImpl;
import com.vmware.statsplatform.persistence.his.IHistoricalDataSqlDao;
import com.vmware.statsplatform.persistence.his.SerializedResourcePropertyRow;
import com.vmware.statsplatform.persistence.his.SerializedResourceRelationshipRow;
import com.vmware.statsplatform.persistence.his.SerializedResourceRow;
import com.vmware.statsplatform.persistence.resource.RelationResourceId;
import com.vmware.statsplatform.persistence.resource.ResourceKey;
import com.vmware.statsplatform.persistence.resource.ResourceProperty;
import com.vmware.statsplatform.persistence.resource.ResourcePropertyType;
import com.vmware.statsplatform.persistence.util.TimeUtils;
import com.vmware.vcops.platform.common.ObjectType;
import com.vmware.vcops.platform.common.XDBDocumentID;

import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.PreparedStatementCreator;
import org.springframework.jdbc.core.PreparedStatementCreatorFactory;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.SqlParameter;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcDaoSupport;
import org.springframework.jdbc.core.namedparam.NamedParameterUtils;
import org.springframework.jdbc.core.namedparam.ParsedSql;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;

/**
 * Reads resource history through named-parameter SQL. A DataSource or JdbcTemplate must be set on
 * the base class before any query runs.
 */
public class HistoricalDataSqlDao extends NamedParameterJdbcDaoSupport implements IHistoricalDataSqlDao {

    /**
     * Debug detail per call goes to this class logger.
     */
    private static final Logger logger = LoggerFactory.getLogger(HistoricalDataSqlDao.class);
    /**
     * Query timings use a separately named logger so they can be enabled apart from the class log.
     */
    private static final Logger profileLogger = LoggerFactory.getLogger("QueryProfiler");

    // Query results at time
    private static final String SQL_PIVOT_CLAUSE_AT_TIME =
        "    MIN(CASE WHEN pi.property_instance_name = '##COL_NAME##' THEN hrp.property_value_string ELSE NULL END) AS ##COL_NAME##, \n";


    /**
     * The element CTE filters on the literal 'RESOURCE_ELEMENT', spelled the same as the first
     * constant's name.
     */
    public enum ResourcePropertyCategory {
        RESOURCE_ELEMENT,
        RESOURCE_PROPERTY
    }

    /**
     * An enumeration of the intrinsic resource elements that are stored in HD_RESOURCE_PROPERTY_HISTORY
     * as property value records.
     */
    public enum ResourceElement {
        CREATION_TIME("CreationTime"),
        ADAPTER_KIND("AdapterKind"),
        RESOURCE_KIND("ResourceKind"),
        RESOURCE_NAME("ResourceName"),
        RESOURCE_KEY("ResourceKey"),
        RESOURCE_FLAG("ResourceFlag"),
        ADAPTER_INFO("AdapterInfo"),
        METRIC_KEY_ID("MetricKeyId"),
        CREDENTIAL_ID("CredentialId"),
        LAST_CAPACITY_COMPUTATION_TIME("LastCapacityComputationTime"),
        LAST_BACKGROUND_CAPACITY_COMPUTATION_TIME("LastBackgroundCapacityComputationTime"),
        LAST_CAPACITY_PRE_COMPUTATION_TRUE_TIME("LastCapacityPreComputationTrueTime"),
        CERTIFICATE_IDS("CertificateIds"),
        DT_ENABLED("DTEnabled"),
        LATITUDE("Latitude"),
        LONGITUDE("Longitude"),
        MONITORING_INTERVAL("MonitoringInterval"),
        RESOURCE_KIND_TYPE("ResourceKindType"),
        RESOURCE_KIND_SUBTYPE("ResourceKindSubtype"),
        EARLY_WARNING_ALERT_ENABLED("EarlyWarningAlertEnabled"),
        BUSINESS_SERVICE_INFO("BusinessServiceInfo"),
        GROUP_SETTINGS("GroupSettings"),
        INFORMATION("Information"),
        /**
         * The text must match the stored property_instance_name exactly, so its spelling cannot be
         * changed on its own.
         */
        LAST_MAINTENCE_TIME("LastMaintenceTime"),
        MAINTENANCE_EXPIRATION_TIME("MaintenanceExpirationTime"),
        /**
         * Adding a constant here does not add a column to the at-time query, which lists every
         * element by hand. The last clause there has its trailing comma stripped so FROM follows
         * cleanly. A new entry appended after it needs that replace moved onto it.
         */
        MIGRATION_SOURCE("MigrationSource");

        private final String text;

        /**
         * Each constant keeps the exact property name it is stored under.
         */
        private ResourceElement(final String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            // This text is pasted into SQL both as a quoted literal matched against
            // property_instance_name and as the column alias. It must therefore be a plain
            // identifier with no quotes or spaces.
            return text;
        }
    }

    // Query results at time
    private static final String SQL_GET_HISTORICAL_RESOURCE_AT_TIME =
        "SELECT \n"
        + "    r.resource_id, \n"
        + "    MAX(hrp.period_start_time) AS period_start_time, \n"
        + "    MIN(hrp.period_end_time) AS period_end_time, \n"
        + "    r.internal_id, \n"
        + "    r.creation_time, \n"
        + "    r.deletion_time, \n"
        +
        SQL_PIVOT_CLAUSE_AT_TIME.replace("##COL_NAME##", ResourceElement.ADAPTER_KIND.toString())
        +
        SQL_PIVOT_CLAUSE_AT_TIME.replace("##COL_NAME##", ResourceElement.RESOURCE_KIND.toString())
        +
        SQL_PIVOT_CLAUSE_AT_TIME.replace("##COL_NAME##", ResourceElement.RESOURCE_NAME.toString())
        +
        SQL_PIVOT_CLAUSE_AT_TIME.replace("##COL_NAME##", ResourceElement.RESOURCE_KEY.toString())
        +
        SQL_PIVOT_CLAUSE_AT_TIME.replace("##COL_NAME##", ResourceElement.RESOURCE_FLAG.toString())
        +
        SQL_PIVOT_CLAUSE_AT_TIME.replace("##COL_NAME##", ResourceElement.ADAPTER_INFO.toString())
        +
        SQL_PIVOT_CLAUSE_AT_TIME.replace("##COL_NAME##", ResourceElement.METRIC_KEY_ID.toString())
        +
        SQL_PIVOT_CLAUSE_AT_TIME.replace("##COL_NAME##", ResourceElement.CREDENTIAL_ID.toString())
        +
        SQL_PIVOT_CLAUSE_AT_TIME.replace("##COL_NAME##", ResourceElement.LAST_CAPACITY_COMPUTATION_TIME.toString())
        +
        SQL_PIVOT_CLAUSE_AT_TIME.replace("##COL_NAME##",
                                         ResourceElement.LAST_BACKGROUND_CAPACITY_COMPUTATION_TIME.toString())
        +
        SQL_PIVOT_CLAUSE_AT_TIME.replace("##COL_NAME##",
                                         ResourceElement.LAST_CAPACITY_PRE_COMPUTATION_TRUE_TIME.toString())
        +
        SQL_PIVOT_CLAUSE_AT_TIME.replace("##COL_NAME##", ResourceElement.CERTIFICATE_IDS.toString())
        +
        SQL_PIVOT_CLAUSE_AT_TIME.replace("##COL_NAME##", ResourceElement.DT_ENABLED.toString())
        +
        SQL_PIVOT_CLAUSE_AT_TIME.replace("##COL_NAME##", ResourceElement.LATITUDE.toString())
        +
        SQL_PIVOT_CLAUSE_AT_TIME.replace("##COL_NAME##", ResourceElement.LONGITUDE.toString())
        +
        SQL_PIVOT_CLAUSE_AT_TIME.replace("##COL_NAME##", ResourceElement.MONITORING_INTERVAL.toString())
        +
        SQL_PIVOT_CLAUSE_AT_TIME.replace("##COL_NAME##", ResourceElement.RESOURCE_KIND_TYPE.toString())
        +
        SQL_PIVOT_CLAUSE_AT_TIME.replace("##COL_NAME##", ResourceElement.RESOURCE_KIND_SUBTYPE.toString())
        +
        SQL_PIVOT_CLAUSE_AT_TIME.replace("##COL_NAME##", ResourceElement.EARLY_WARNING_ALERT_ENABLED.toString())
        +
        SQL_PIVOT_CLAUSE_AT_TIME.replace("##COL_NAME##", ResourceElement.BUSINESS_SERVICE_INFO.toString())
        +
        SQL_PIVOT_CLAUSE_AT_TIME.replace("##COL_NAME##", ResourceElement.GROUP_SETTINGS.toString())
        +
        SQL_PIVOT_CLAUSE_AT_TIME.replace("##COL_NAME##", ResourceElement.INFORMATION.toString())
        +
        SQL_PIVOT_CLAUSE_AT_TIME.replace("##COL_NAME##", ResourceElement.LAST_MAINTENCE_TIME.toString())
        +
        SQL_PIVOT_CLAUSE_AT_TIME.replace("##COL_NAME##", ResourceElement.MAINTENANCE_EXPIRATION_TIME.toString())
        +
        SQL_PIVOT_CLAUSE_AT_TIME.replace("##COL_NAME##", ResourceElement.MIGRATION_SOURCE.toString())
            .replace(", \n", "\n")
        + "FROM hd_resource_property_history hrp \n"
        + "JOIN hd_resource r \n"
        + "  ON hrp.resource_id = r.resource_id \n"
        + "JOIN hd_property_instance pi \n"
        + "  ON hrp.property_instance_id = pi.property_instance_id \n"
        + "WHERE hrp.resource_id = :resource_id \n"
        + "    AND :at_time_millis BETWEEN hrp.period_start_time AND hrp.period_end_time \n"
        + "GROUP BY r.resource_id \n";

    // Get version descriptions
    private static final String SQL_GET_RESOURCE_VERSION_DESCRIPTIONS =
        "SELECT DISTINCT h.resource_id, h.period_start_time, r.internal_id, h.period_start_time \n"
        + "FROM ( \n"
        + "    SELECT DISTINCT hrp.resource_id, hrp.period_start_time \n"
        + "    FROM hd_resource_property_history hrp  \n"
        + "    WHERE hrp.resource_id = :resource_id \n"
        + "      AND hrp.period_start_time <= :end_time_millis \n"
        + "      AND hrp.period_end_time >= :start_time_millis  \n"
        + "    ) h \n"
        + "JOIN hd_resource r \n"
        + "  ON r.resource_id = h.resource_id \n"
        + "ORDER BY h.resource_id, h.period_start_time \n";

    /**
     * DISTINCT collapses the many history rows one relationship can have into one row per related
     * resource.
     */
    private static final String SQL_GET_RESOURCE_IDS_RELATED_TO_RESOURCE_ID =
        "SELECT DISTINCT r.resource_id, r.internal_id \n"
        + "FROM hd_resource_relationship_history hrr \n"
        + "JOIN hd_resource r \n"
        + "    ON r.resource_id = hrr.resource_id   \n"
        + "WHERE hrr.relation_resource_id = :relation_resource_id \n";


    /**
     * Pivot clause selecting a property's value for each logical resource version;
     * ##COL_NAME## is replaced by the property instance name.
     */
    private static final String SQL_PIVOT_CLAUSE =
        "    MIN(CASE WHEN pi.property_instance_name = '##COL_NAME##' "
        + "AND lrv.period_start_time BETWEEN hrp.period_start_time AND hrp.period_end_time "
        + "THEN hrp.property_value_string ELSE NULL END) AS ##COL_NAME##, \n";

    /**
     * Common Table Expression used by multiple queries to identify versions within specified ranges.
     * NOTE: This is a dangerous SQL fragment because it references :resource_id.
     */
    private static final String SQL_CTE_LOGICAL_RESOURCE_VERSIONS_IN_TIME_RANGE =
        "    logical_resource_versions_in_time_range AS ( \n"
        + "        SELECT resource_id, period_start_time, period_end_time \n"
        + "        FROM ( \n"
        + "            SELECT resource_id, period_start_time, MIN(period_end_time) AS period_end_time \n"
        + "            FROM hd_resource_property_history \n"
        + "            WHERE resource_id = :resource_id  \n"
        + "            GROUP BY resource_id, period_start_time \n"
        + "            ) i \n"
        + "        WHERE period_start_time <= :end_time_millis \n"
        + "          AND period_end_time >= :start_time_millis \n"
        + "    ) \n";

    /**
     * Common Table Expression used by multiple queries to limit HD_PROPERTY_INSTANCE
     * results only to resource element properties.
     */
    private static final String SQL_CTE_RESOURCE_ELEMENT_PROPERTY_INSTANCES =
        "    resource_element_property_instances AS ( \n"
        + "        SELECT pi.property_instance_id, pi.property_instance_name \n"
        + "        FROM hd_property_instance pi \n"
        + "        JOIN hd_property p \n"
        + "            ON p.property_id = pi.property_id \n"
        + "        JOIN hd_property_category pc \n"
        + "            ON pc.property_category_id = p.property_category_id  \n"
        + "        WHERE pc.property_category = 'RESOURCE_ELEMENT' \n"
        + "    ) \n";


	// Turned off by default.
	private boolean traceQuery = false;

    /**
     * Time before the beginning of our observable time: epoch time in milliseconds (Thursday, 1 January 1970)
     */
    public static final long BEG_OF_TIME_MILLIS = 0;

    /**
     * Time after the end of our observable time: epoch time in milliseconds
     * (Saturday, 20 November 2286 17:46:39)
     */
    public static final long END_OF_TIME_MILLIS = 9999999999999l;
    /**
     * deletion_time may be NULL for a resource that has not been deleted.
     */
    private static final String SQL_GET_HISTORICAL_RESOURCE_LIFETIME =
        "SELECT creation_time, deletion_time \n"
        + "FROM hd_resource \n"
        + "WHERE resource_id = :resource_id \n";

    /**
     * Returns null when no hd_resource row exists for the id. Only the first row is used.
     */
    @Override
    public HisLifetimeDb getHistoricalResourceLifetime(UUID resourceUuid) {
        Validate.notNull(resourceUuid);

        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("resource_id", resourceUuid);

        logSqlStatement(SQL_GET_HISTORICAL_RESOURCE_LIFETIME, paramMap);

        long start = System.currentTimeMillis();

        List<HisLifetimeDb> queryResults = getNamedParameterJdbcTemplate().query(SQL_GET_HISTORICAL_RESOURCE_LIFETIME,
                                                                                 paramMap,
                                                                                 new HistResourceLifetimeRowMapper());
        // This holds the elapsed time, not a timestamp.
        long end = System.currentTimeMillis() - start;
        profileLogger.info("QUERYPROFILE: getHistoricalResourceLifetime, execTime: {} ms, sql: {}, paramMap: {}",
                           end, SQL_GET_HISTORICAL_RESOURCE_LIFETIME, (paramMap == null) ? "null" : paramMap);

        // Logs only the first row, or "null" when there is none.
        logger.debug("getHistoricalResourceLifetime(): resourceUuid: {}, lifetime: {}",
                     resourceUuid, queryResults.isEmpty()
                     ? "null"
                     : queryResults.get(0));

        return queryResults.isEmpty()
                ? null
                : queryResults.get(0);
    }

    /**
     * Maps one hd_resource row to a lifetime.
     */
    private class HistResourceLifetimeRowMapper implements RowMapper<HisLifetimeDb> {
        @Override
        public HisLifetimeDb mapRow(ResultSet rs, int rowNum) throws SQLException {
            HisLifetimeDb lifetime = new HisLifetimeDb();
            // JDBC getLong yields 0 for SQL NULL, so a missing creation time becomes the epoch.
            // This differs from deletion_time, which is left unset.
            lifetime.setCreationTime(new Date(rs.getLong("creation_time")));

            // deletion time stays unset when the column is NULL
            if (rs.getObject("deletion_time") != null) {
                lifetime.setDeletionTime(new Date(rs.getLong("deletion_time")));
            }
            return lifetime;
        }
    }

    /**
     * Each property history row whose period contains atTime is pivoted into one row per resource.
     * BETWEEN includes both ends. The returned period is the overlap of all matching rows: MAX of
     * the starts, MIN of the ends. For example, rows [100,500] and [300,900] at atTime 400 give
     * period 300 to 500.
     */
    @Override
    public HistResourceDataSqlImpl getHistoricalResourceAtTime(UUID resourceUuid, long atTime) {
        Validate.notNull(resourceUuid);

        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("resource_id", resourceUuid);
        paramMap.put("at_time_millis", atTime);

        logSqlStatement(SQL_GET_HISTORICAL_RESOURCE_AT_TIME, paramMap);

        long start = System.currentTimeMillis();

        // GROUP BY resource_id gives at most one row. A property with no row covering atTime comes
        // back as a NULL column. If several rows of one name cover atTime, MIN keeps the smallest
        // string.
        List<HistResourceDataSqlImpl> queryResults = getNamedParameterJdbcTemplate()
            .query(SQL_GET_HISTORICAL_RESOURCE_AT_TIME, paramMap, new HistResourceRowMapper());

        long end = System.currentTimeMillis() - start;
        profileLogger.info("QUERYPROFILE: getHistoricalResourceAtTime, execTime: {} ms, sql: {}, sqlParam: {}",
                         end, SQL_GET_HISTORICAL_RESOURCE_AT_TIME, (paramMap == null) ? "null" : paramMap);

        logger.debug("getHistoricalResourceAtTime(): resourceUuid: {}, atDate: {}, row: {}",
                     resourceUuid, atTime, queryResults.isEmpty()
                     ? "null"
                     : queryResults.get(0));

        return queryResults.isEmpty()
            ? null
            : queryResults.get(0);
    }

    /**
     * A version is each distinct period_start_time of the resource whose period overlaps
     * [startTime, endTime], with both ends inclusive. Rows come ordered by start time.
     */
    @Override
    @Deprecated
    public List<XdbVersionDescription<XDBDocumentID>> getHistoricalResourceVersionDescriptions(
            UUID resourceUuid, long startTime, long endTime) {
        Validate.notNull(resourceUuid);

        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("resource_id", resourceUuid);
        paramMap.put("start_time_millis", startTime);
        paramMap.put("end_time_millis", endTime);

        logSqlStatement(SQL_GET_RESOURCE_VERSION_DESCRIPTIONS, paramMap);

        long start = System.currentTimeMillis();

        List<XdbVersionDescription<XDBDocumentID>> queryResults = getNamedParameterJdbcTemplate()
            .query(SQL_GET_RESOURCE_VERSION_DESCRIPTIONS, paramMap, new HistResourceVerDescRowMapper());

         long end = System.currentTimeMillis() - start;
         profileLogger.info("QUERYPROFILE: getHistoricalResourceVersionDescriptions, execTime: {} ms, sql: {}"
                 + ", sqlParam: {}",
                           end, SQL_GET_RESOURCE_VERSION_DESCRIPTIONS, (paramMap == null) ? "null" : paramMap);

        // Only the first description is logged, not the whole list.
        logger.debug("getHistoricalResourceVersionDescriptions(): resourceUuid: {}, startDate: {}, endDate: {}, rows: {}",
                     resourceUuid, startTime, endTime, queryResults.isEmpty()
                     ? "null"
                     : queryResults.get(0));

        // An empty result is returned as null, not as an empty list, so callers must check for
        // null.
        return queryResults.isEmpty()
                ? null
                : queryResults;
    }


    /**
     * Both the version name and the create time come from period_start_time: the name as text, the
     * time as millis.
     */
    private class HistResourceVerDescRowMapper implements RowMapper<XdbVersionDescription<XDBDocumentID>> {
        @Override
        public XdbVersionDescription<XDBDocumentID> mapRow(ResultSet rs, int rowNum) throws SQLException {
            XdbVersionDescription<XDBDocumentID> desc = new XdbVersionDescription<>();
            // The document id combines the resource UUID text with its internal_id under the
            // historical resource type.
            desc.setBaseObjectId(new XDBDocumentID(
                    ObjectType.HISTORICAL_RESOURCE, getNullableObject(rs, "resource_id").toString(),
                    getNullableInteger(rs, "internal_id")));

            desc.setVersionName(getNullableString(rs, "period_start_time"));
            desc.setCreateTime(new Date(getNullableLong(rs, "period_start_time")));

            return desc;
        }
    }

	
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
			hrds.setPeriod_end_time(getNullableLong(rs, "period_end_time").equals(Long.valueOf(END_OF_TIME_MILLIS)) ? null : getNullableLong(rs, "period_end_time"));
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

	@Override
	public HistResourceDataSqlImpl getHistoricalResourceMetadata(UUID resourceUuid, long atTime) {
		Validate.notNull(resourceUuid);
		Map<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put("resource_id", resourceUuid);
		paramMap.put("at_time", atTime);
		String SQL_GET_HISTORICAL_RESOURCE_METADATA = SQL_GET_HISTORICAL_RESOURCE_METADATA_BASE +
				SQL_GET_HISTORICAL_RESOURCE_DOC_ID_WHERE_BY_UUID +
				"    AND :at_time BETWEEN hrp.period_start_time AND hrp.period_end_time \n" +
				"GROUP BY r.resource_id \n";
		logSqlStatement(SQL_GET_HISTORICAL_RESOURCE_METADATA, paramMap);
		long begin = System.currentTimeMillis();
		List<HistResourceDataSqlImpl> rows = getNamedParameterJdbcTemplate()
				.query(SQL_GET_HISTORICAL_RESOURCE_METADATA, paramMap,
						new HistResourceMetadataRowMapper());
		long duration = System.currentTimeMillis() - begin;
		profileLogger.info(
            "QUERYPROFILE: getHistoricalResourceMetadata, execTime: {} ms, sql: {}, sqlParam: {}",
            duration, SQL_GET_HISTORICAL_RESOURCE_METADATA, (paramMap == null ? "null" : paramMap));
		logger.debug("getHistoricalResourceMetadata(): resourceUuid: {}, atTime: {}, data: {}",
				resourceUuid, atTime, rows.isEmpty() ? null : rows.get(0));
		return rows.isEmpty() ? null : rows.get(0);
	}

	private class HistResourceMetadataRowMapper implements RowMapper<HistResourceDataSqlImpl> {
		@Override
		public HistResourceDataSqlImpl mapRow(ResultSet rs, int rowNum) throws SQLException {
			HistResourceDataSqlImpl row = new HistResourceDataSqlImpl();
			row.setResource_id(rs.getObject("resource_id"));
			row.setInternal_id(rs.getInt("internal_id"));
			row.setCreation_time(rs.getLong("creation_time"));
			row.setPeriod_start_time(rs.getLong("period_start_time"));
			// an open-ended period is stored with a far-future end time
			row.setPeriod_end_time(rs.getLong("period_end_time") == END_OF_TIME_MILLIS ?
					null : rs.getLong("period_end_time"));
			row.setResource_version_id(rs.getString("period_start_time"));
			row.setResource_key(rs.getString("resource_key"));
			return row;
		}
	}

	@Override
	public List<XDBDocumentID> getHistoricalResourceIdUsingFilter(Set<UUID> resourceUuids,
                                                                  String filterClause, long atTime) {

		String SQL_GET_HISTORICAL_RESOURCE_DOC_ID = "SELECT \n" +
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
				"WHERE 1 = 1 \n";

		Map<String, Object> paramMap = new HashMap<String, Object>();

		if (resourceUuids != null && !resourceUuids.isEmpty()) {
			paramMap.put("resource_uuids", resourceUuids);
			SQL_GET_HISTORICAL_RESOURCE_DOC_ID += " AND r.resource_id IN (:resource_uuids) \n";
		}

		if (filterClause != null) {
			paramMap.put("filter_clause", filterClause);
			SQL_GET_HISTORICAL_RESOURCE_DOC_ID +=  " AND (" + filterClause + ")\n";
		}

		paramMap.put("at_time", atTime);
		SQL_GET_HISTORICAL_RESOURCE_DOC_ID +=	SQL_GET_HISTORICAL_RESOURCE_DOC_ID_WHERE_SUFFIX;

		logSqlStatement(SQL_GET_HISTORICAL_RESOURCE_DOC_ID, paramMap);
		long begin = System.currentTimeMillis();
		List<XDBDocumentID> rows = getNamedParameterJdbcTemplate()
				.query(SQL_GET_HISTORICAL_RESOURCE_DOC_ID, paramMap,
						new HistResourceDocumentIdWithVersionRowMapper());
		long duration = System.currentTimeMillis() - begin;
		profileLogger.info("QUERYPROFILE: getHistoricalResourceId, execTime: {} ms, sql: {}, sqlParam: {}",
            duration, SQL_GET_HISTORICAL_RESOURCE_DOC_ID, (paramMap == null ? "null" : paramMap));
		logger.debug("getHistoricalResourceId(): resourceUuid: {}, docId: {}", resourceUuids,
				rows.isEmpty() ? null : rows.get(0));
		return rows;
	}

	@Override
	public XDBDocumentID getHistoricalResourceId(UUID resourceUuid, long atTime) {
		Validate.notNull(resourceUuid);
		Map<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put("resource_id", resourceUuid);
		paramMap.put("at_time", atTime);
		String SQL_GET_HISTORICAL_RESOURCE_DOC_ID = "SELECT \n" +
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
				SQL_GET_HISTORICAL_RESOURCE_DOC_ID_WHERE_BY_UUID +
				SQL_GET_HISTORICAL_RESOURCE_DOC_ID_WHERE_SUFFIX;
		logSqlStatement(SQL_GET_HISTORICAL_RESOURCE_DOC_ID, paramMap);
		long begin = System.currentTimeMillis();
		List<XDBDocumentID> rows = getNamedParameterJdbcTemplate()
				.query(SQL_GET_HISTORICAL_RESOURCE_DOC_ID, paramMap,
						new HistResourceDocumentIdWithVersionRowMapper());
		long duration = System.currentTimeMillis() - begin;
		profileLogger.info("QUERYPROFILE: getHistoricalResourceId, execTime: {} ms, sql: {}, sqlParam: {}",
            duration, SQL_GET_HISTORICAL_RESOURCE_DOC_ID, (paramMap == null ? "null" : paramMap));
		logger.debug("getHistoricalResourceId(): resourceUuid: {}, docId: {}", resourceUuid,
				rows.isEmpty() ? null : rows.get(0));
		return rows.isEmpty() ? null : rows.get(0);
	}


	private static final String SQL_GET_HISTORICAL_RESOURCE_DOC_ID_WHERE_BY_UUID =
			"WHERE r.resource_id = :resource_id \n";

	private static final String SQL_GET_HISTORICAL_RESOURCE_DOC_ID_WHERE_BY_INTERNAL_ID =
			"WHERE r.internal_id = :internal_id \n";

	private static final String SQL_GET_HISTORICAL_RESOURCE_DOC_ID_WHERE_SUFFIX =
			"  AND :at_time BETWEEN hrp.period_start_time AND hrp.period_end_time \n" +
					"GROUP BY r.resource_id \n";

	private static final String SQL_INSERT_HISTORICAL_RESOURCE_SERIALIZED = "INSERT INTO hd_resource_upsert_v \n" +
          "(resource_id, internal_id, creation_time, deletion_time, adapter_kind, resource_kind, resource_name) \n" +
          "VALUES (:resource_id::uuid, :internal_id, :creation_time, :deletion_time, :adapter_kind, :resource_kind, :resource_name) \n";

	private static final String SQL_UPSERT_HISTORICAL_RESOURCE_RELATIONSHIP_SERIALIZED = "INSERT INTO hd_resource_relationship_upsert_v \n" +
                "        (action,  resource_id,  relation_resource_id,  relation_type,  period_start_time,  period_end_time,  relation_internal_id,  adapter_instance_id,  creation_time) \n" +
                "VALUES (:action, :resource_id::uuid, :relation_resource_id::uuid, :relation_type, :period_start_time, :period_end_time, :relation_internal_id, :adapter_instance_id, :creation_time) \n";
    
	private static final String SQL_PROCESS_RESOURCE_RELATIONSHIP_MERGE =
            "SELECT hd_resource_relationship_merge_process_f(:resource_id_old, :resource_id_new, :internal_id_new) AS result_count \n";

	private static final String SQL_INSERT_HISTORICAL_RESOURCE = "INSERT INTO hd_resource_upsert_v \n" +
          "(resource_id, internal_id, creation_time, adapter_kind, resource_kind, resource_name) \n" +
          "VALUES (:resource_id::uuid, :internal_id, :creation_time, :adapter_kind, :resource_kind, :resource_name) \n";

	private static final String SQL_INSERT_HISTORICAL_RESOURCE_PROPERTY = "INSERT INTO hd_resource_property_upsert_v \n" +
                "        (resource_id,  period_start_time,  period_end_time,  property_category,  property_type,  property_instance_name,  property_value_string) \n" +
                "VALUES (:resource_id::uuid, :period_start_time, :period_end_time, :property_category, :property_type, :property_instance_name, :property_value_string) \n";

    private static final String SQL_UPSERT_HISTORICAL_RESOURCE_RELATIONSHIP = "INSERT INTO hd_resource_relationship_upsert_v \n" +
                "        (action,  input_time,  resource_id,  relation_resource_id,  relation_type,  relation_internal_id,  adapter_instance_id,  creation_time) \n" +
                "VALUES (:action, :input_time, :resource_id::uuid, :relation_resource_id::uuid, :relation_type, :relation_internal_id, :adapter_instance_id, :creation_time) \n";

    private static final String SQL_GET_ALL_HISTORICAL_RESOURCE_IDS =
            "SELECT DISTINCT resource_id, internal_id \n" +
            "FROM hd_resource \n";

    private static final String SQL_GET_RESOURCE_UUIDS_FOR_INTERNAL_IDS =
            "SELECT r.internal_id, r.resource_id \n" +
            "FROM hd_resource r \n" +
            "WHERE r.internal_id = ANY(:resource_internal_id_array::integer[]) \n" +
            "GROUP BY r.resource_id \n";

    private static final String SQL_GET_RESOURCE_UUID_EXISTS =
            "SELECT COUNT(1) AS exists \n" +
            "FROM hd_resource \n" +
            "WHERE resource_id = :resource_id \n" +
            "LIMIT 1 \n";

    private static final String SQL_GET_RESOURCE_UUIDS_EXIST =
            "SELECT \n" +
            "    res_id AS resource_id, CASE WHEN r.resource_id IS NOT NULL THEN 1 ELSE 0 END AS exists \n" +
            "FROM unnest(:resource_uuid_array::uuid[]) AS res_id \n" +
            "LEFT JOIN hd_resource r \n" +
            "    ON r.resource_id = res_id \n" +
            "AND r.creation_time <= :at_time_millis \n";

	private static final String SQL_GET_RESOURCE_INTERNAL_IDS_EXIST =
			"SELECT \n" +
					"    int_id AS internal_id, CASE WHEN r.internal_id IS NOT NULL THEN 1 ELSE 0 END AS exists \n" +
					"FROM unnest(:resource_internal_id_array::integer[]) AS int_id \n" +
					"LEFT JOIN hd_resource r \n" +
					"    ON r.internal_id = int_id \n" +
					"AND r.creation_time <= :at_time_millis \n";

    private static final String SQL_DELETE_RESOURCE_RELATIONSHIPS =
            "DELETE FROM hd_resource_relationship_history \n" +
            "WHERE resource_id = :resource_id \n";

    private static final String SQL_DELETE_CHILD_RESOURCE_RELATIONSHIP_BASE =
            "DELETE FROM hd_resource_relationship_history \n" +
            "WHERE relation_resource_id IN ( \n" +
            "            SELECT resource_id \n" +
            "            FROM hd_resource \n";

    private static final String SQL_DELETE_CHILD_RESOURCE_RELATIONSHIP_SUB_WHERE_BY_CHILD_INTERNAL_ID =
            "            WHERE internal_id = :relation_internal_id) \n";

    private static final String SQL_DELETE_CHILD_RESOURCE_RELATIONSHIP_SUB_WHERE_BY_CHILD_UUID =
            "            WHERE relation_resource_id = :relation_resource_id) \n";

    private static final String SQL_DELETE_CHILD_RESOURCE_RELATIONSHIP_FOR_PARENT_RESOURCE_UUID =
            "    AND resource_id = :resource_id \n";

    private static final String SQL_DELETE_RESOURCE_PROPERTIES =
            "DELETE FROM hd_resource_property_history \n" +
            "WHERE resource_id = :resource_id \n";

    private static final String SQL_PURGE_RESOURCE =
            "DELETE FROM hd_resource \n" +
            "WHERE resource_id = :resource_id \n";

	private static final String SQL_SET_RESOURCE_DELETED_TIME =
			"UPDATE hd_resource \n" +
            "SET deletion_time = :deletion_time \n" +
			"WHERE resource_id = :resource_id \n";

    private static final String SQL_GET_CHANGE_LOG_BY_KEY =
            "SELECT resource_id, property_instance_id, change_time, internal_id, property_instance_name, change_type, previous_value_string, current_value_string, current_version_id, resource_key \n" +
            "FROM hd_get_change_log_by_key_tf(:resource_id, :property_instance_id, :change_time_millis, 'RESOURCE_PROPERTY') \n";

    private static final String SQL_GET_CHANGE_LOG_AT_TIME =
            "SELECT resource_id, property_instance_id, change_time, internal_id, property_instance_name, change_type, previous_value_string, current_value_string, current_version_id, resource_key \n" +
            "FROM hd_get_change_log_at_time_tf(:resource_id, :at_time_millis, 'RESOURCE_PROPERTY') \n" +
            "ORDER BY property_instance_name \n";

    private static final String SQL_GET_CHANGE_LOG_TIME_RANGE =
            "SELECT resource_id, property_instance_id, change_time, internal_id, property_instance_name, change_type, previous_value_string, current_value_string, current_version_id, resource_key \n" +
            "FROM hd_resource_property_change_log_v \n" +
            "WHERE resource_id = :resource_id \n" +
            "  AND change_time BETWEEN :start_time_millis AND :end_time_millis \n" +
            "  AND property_category = 'RESOURCE_PROPERTY' \n" +
            "ORDER BY property_instance_name \n";


    private static final String SQL_GET_RELATIONSHIP_RESOURCES_BASE =
            "SELECT hrrp.relation_resource_id, rt.relation_type, hrrp.creation_time, \n" +
            "        hrrp.adapter_instance_id, hrrp.relation_internal_id \n" +
            "FROM hd_resource_relationship_history hrrp \n" +
            "JOIN hd_relation_type rt \n" +
            "    ON rt.relation_type_id = hrrp.relation_type_id \n" +
            "JOIN hd_resource r \n" +
            "    ON r.resource_id = hrrp.resource_id \n" +
            "WHERE r.resource_id = :resource_id \n";

    private static final String SQL_GET_RELATIONSHIP_RESOURCES_AT_TIME =
            "    AND :at_time_millis BETWEEN hrrp.period_start_time AND hrrp.period_end_time \n";

    private static final String SQL_GET_RELATIONSHIP_RESOURCES_BETWEEN_TIMES =
            "    AND ( \n" +
            "            hrrp.period_start_time <= :end_time_millis \n" +
            "            AND hrrp.period_end_time >= :start_time_millis \n" +
            "        ) \n";

    private static final String SQL_GET_RELATIONSHIPS_BASE =
            "SELECT hrrp.relation_resource_id, rt.relation_type, hrrp.period_start_time, \n" +
            "       hrrp.period_end_time, hrrp.adapter_instance_id, hrrp.relation_internal_id, hrrp.creation_time \n" +
            "FROM hd_resource_relationship_history hrrp \n" +
            "JOIN hd_relation_type rt \n" +
            "    ON rt.relation_type_id = hrrp.relation_type_id \n" +
            "WHERE hrrp.resource_id = :resource_id \n";

    private static final String SQL_GET_RELATIONSHIPS_AT_TIME =
            "  AND :at_time_millis BETWEEN hrrp.period_start_time AND hrrp.period_end_time \n";

    private static final String SQL_GET_RELATIONSHIPS_BETWEEN_TIMES =
            "    AND ( \n" +
            "            hrrp.period_start_time <= :end_time_millis \n" +
            "            AND hrrp.period_end_time >= :start_time_millis \n" +
            "        ) \n";

    private static final String SQL_GET_RELATIONSHIPS_ORDER_BY =
            "ORDER BY hrrp.relation_resource_id, hrrp.period_start_time \n";

    private static final String SQL_GET_CONTAINING_RELATIONSHIPS =
            "SELECT hrrp.resource_id, hrrp.relation_resource_id, rt.relation_type, hrrp.period_start_time, \n" +
            "       hrrp.period_end_time, hrrp.adapter_instance_id, hrrp.relation_internal_id, hrrp.creation_time \n" +
            "FROM hd_resource_relationship_history hrrp \n" +
            "JOIN hd_resource r \n" +
            "    ON r.resource_id = hrrp.resource_id \n" +
            "JOIN hd_relation_type rt \n" +
            "    ON rt.relation_type_id = hrrp.relation_type_id \n" +
            "WHERE hrrp.relation_resource_id = :relation_resource_id \n" +
            "    AND LOWER(r.resource_kind) = LOWER(:resource_kind) \n" +
            "    AND LOWER(r.adapter_kind) = LOWER(r.adapter_kind) \n" +
            "ORDER BY r.resource_id, hrrp.relation_resource_id, hrrp.period_start_time \n";

    private static final String SQL_GET_PARENT_RESOURCE_IDS_CONTAINING_RELATION_BASE =
            "SELECT pr.resource_id, pr.internal_id \n" +
            "FROM hd_resource pr \n" +
            "JOIN hd_resource_relationship_history hrr \n" +
            "    ON hrr.resource_id = pr.resource_id \n";

    private static final String SQL_GET_PARENT_RESOURCE_IDS_WITH_INTERNAL_ID_SUFFIX =
            "JOIN hd_resource cr \n" +
            "    ON cr.resource_id = hrr.relation_resource_id \n" +
            "WHERE cr.internal_id = :relation_internal_id \n";

    private static final String SQL_GET_PARENT_RESOURCE_IDS_WITH_UUID_SUFFIX =
            "WHERE hrr.relation_resource_id = :relation_resource_id \n";

	private static final String SELECT_PROPERTY_INSTANCE_ID_ARRAY_LOOKUP_1 =
			"SELECT ARRAY(SELECT property_instance_id \n" +
			"  FROM ( \n";

	private static final String SELECT_PROPERTY_INSTANCE_ID_ARRAY_LOOKUP_PROPERTY_NAMES =
			"    SELECT piv.property_instance_id \n" +
			"    FROM hd_property_instance_v piv \n" +
			"    WHERE piv.property_name IN (:propertyNames) \n" +
			"      AND piv.property_category = 'RESOURCE_PROPERTY' \n";

    private static final String SELECT_PROPERTY_INSTANCE_ID_ARRAY_LOOKUP_PROPERTY_INSTANCE_NAMES =
            "    SELECT piv.property_instance_id \n" +
            "    FROM hd_property_instance_v piv \n" +
            "    WHERE piv.property_instance_name IN (:propertyInstanceNames) \n" +
            "      AND piv.property_category = 'RESOURCE_PROPERTY' \n";

    private static final String SELECT_PROPERTY_INSTANCE_ID_ARRAY_LOOKUP_PROPERTY_ELEMENT_NAMES =
            "    SELECT piv.property_instance_id \n" +
            "    FROM hd_property_instance_v piv \n" +
            "    WHERE piv.property_instance_name IN (:propertyElementNames) \n" +
            "    AND piv.property_category = 'RESOURCE_ELEMENT' \n";

	private static final String SELECT_PROPERTY_INSTANCE_ID_ARRAY_LOOKUP_2 =
            "    ) i \n" +
            "  )::uuid[] AS property_instance_id_array \n";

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
			return new XDBDocumentID(ObjectType.HISTORICAL_RESOURCE, rs.getObject("resource_id").toString(), Integer.valueOf(rs.getInt("internal_id")));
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
			return rs.getInt("result_count");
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
		sqlParamList = buildSqlParmsPropInsert(sqlParamList, resourceId, periodStartTime, "RESOURCE_ELEMENT", "STRING", ResourceElement.METRIC_KEY_ID.toString(), resource.getMetric_ids());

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




    /**
     * Runs caller-supplied SQL, which must select relation_type, relation_resource_id,
     * relation_internal_id, adapter_instance_id, creation_time, period_start_time and
     * period_end_time.
     */
    public List<RelationshipRow> getHistoricalRelationships(String sqlStatement, Map<String, Object> paramMap) {
        Validate.notNull(sqlStatement);
        Validate.notNull(paramMap);
        logSqlStatement(sqlStatement, paramMap);

        long begin = System.currentTimeMillis();
        List<RelationshipRow> rows = this
                .getNamedParameterJdbcTemplate().query(sqlStatement,
                        paramMap, new RelationshipRowMapper());
        long duration = System.currentTimeMillis() - begin;
        profileLogger.info("QUERYPROFILE: getHistoricalRelationships, execTime: {} ms, sql: {}, paramMap: {}",
                duration,
                sqlStatement,
                paramMap == null ? "null" : paramMap);

        return rows;
    }

    /**
     * Both kinds are compared case-insensitively, so "VMWARE" and "vmware" match the same
     * resources.
     */
    @Override
    public List<RelationshipRow> getHistoricalRelationshipsContainingRelationships(UUID relationResourceId, String adapterKind, String resourceKind) {
        Validate.notNull(relationResourceId);
        Validate.notNull(adapterKind);
        Validate.notNull(resourceKind);

        Map<String, Object> paramMap = new HashMap<String, Object>();
        paramMap.put("relation_resource_id", relationResourceId);
        paramMap.put("adapter_kind", adapterKind);
        paramMap.put("resource_kind", resourceKind);

        long begin = System.currentTimeMillis();

        // The ORDER BY keeps all rows of one owning resource together, with its periods in start
        // order.
        String SQL_GET_RELATIONSHIPS_FOR_RELATED_RESOURCE_UUID = "SELECT hrrp.resource_id, hrrp.relation_resource_id, rt.relation_type, hrrp.period_start_time, \n" +
        "       hrrp.period_end_time, hrrp.adapter_instance_id, hrrp.relation_internal_id, hrrp.creation_time \n" +
        "FROM hd_resource_relationship_history hrrp \n" +
        "JOIN hd_resource r \n" +
        "    ON r.resource_id = hrrp.resource_id \n" +
        "JOIN hd_relation_type rt \n" +
        "    ON rt.relation_type_id = hrrp.relation_type_id \n" +
        "WHERE hrrp.relation_resource_id = :relation_resource_id \n" +
        "    AND LOWER(r.resource_kind) = LOWER(:resource_kind) \n" +
        "    AND LOWER(r.adapter_kind) = LOWER(:adapter_kind) \n" +
        "ORDER BY r.resource_id, hrrp.relation_resource_id, hrrp.period_start_time \n";

        logSqlStatement(SQL_GET_RELATIONSHIPS_FOR_RELATED_RESOURCE_UUID, paramMap);
        List<RelationshipRow> rows = this.getNamedParameterJdbcTemplate().query(SQL_GET_RELATIONSHIPS_FOR_RELATED_RESOURCE_UUID,
                paramMap, new RelationshipWithParentUuidRowMapper());
        long duration = System.currentTimeMillis() - begin;
        profileLogger.info("QUERYPROFILE: getHistoricalRelationshipsContainingRelationships, execTime: {} ms, sql: {}, paramMap: {}",
                duration,
                SQL_GET_RELATIONSHIPS_FOR_RELATED_RESOURCE_UUID,
                paramMap == null ? "null" : paramMap);
        logger.debug("getHistoricalRelationshipsContainingRelationships(): relatedResourceId: {}, adapterKind: {}, resourceKind: {}", relationResourceId, adapterKind, resourceKind);

        return rows;
    }

    /**
     * No null check is needed for a primitive id; the related resource is found through its
     * internal_id on hd_resource.
     */
    @Override
    public List<XDBDocumentID> getParentResourceIdsContainingRelatedResource(int relationInernalId) {

        Map<String, Object> paramMap = new HashMap<String, Object>();
        paramMap.put("relation_internal_id", relationInernalId);

        long begin = System.currentTimeMillis();
        // There is no DISTINCT, so a parent appears once for every matching history row.
        String SQL_GET_PARENT_RESOURCE_FOR_RELATED_RESOURCE_INTERNAL_ID = "SELECT pr.resource_id, pr.internal_id \n" +
        "FROM hd_resource pr \n" +
        "JOIN hd_resource_relationship_history hrr \n" +
        "    ON hrr.resource_id = pr.resource_id \n" +
        "JOIN hd_resource cr \n" +
        "    ON cr.resource_id = hrr.relation_resource_id \n" +
        "WHERE cr.internal_id = :relation_internal_id \n";
        logSqlStatement(SQL_GET_PARENT_RESOURCE_FOR_RELATED_RESOURCE_INTERNAL_ID, paramMap);

        List<XDBDocumentID> rows = this
                .getNamedParameterJdbcTemplate().query(SQL_GET_PARENT_RESOURCE_FOR_RELATED_RESOURCE_INTERNAL_ID,
                        paramMap, new HistResourceDocumentIdRowMapper());
        long duration = System.currentTimeMillis() - begin;
        profileLogger.info("QUERYPROFILE: getParentResourceIdsContainingRelatedResource, execTime: {} ms, sql: {}, paramMap: {}",
                duration,
                SQL_GET_PARENT_RESOURCE_FOR_RELATED_RESOURCE_INTERNAL_ID,
                paramMap == null ? "null" : paramMap);
        logger.debug("getParentResourceIdsContainingRelatedResource(): relationInernalId: {}", relationInernalId);

        return rows;
    }

    @Override
    public List<XDBDocumentID> getParentResourceIdsContainingRelatedResource(UUID relationResourceId) {
        Validate.notNull(relationResourceId);

        Map<String, Object> paramMap = new HashMap<String, Object>();
        paramMap.put("relation_resource_id", relationResourceId);

        long begin = System.currentTimeMillis();

        // Unlike the internal-id overload, this matches the related UUID directly on the history
        // table without joining the related resource.
        String SQL_GET_PARENT_RESOURCE_IDS_FOR_PARENT_RESOURCE_UUID = "SELECT pr.resource_id, pr.internal_id \n" +
        "FROM hd_resource pr \n" +
        "JOIN hd_resource_relationship_history hrr \n" +
        "    ON hrr.resource_id = pr.resource_id \n" +
        "WHERE hrr.relation_resource_id = :relation_resource_id \n";

        logSqlStatement(SQL_GET_PARENT_RESOURCE_IDS_FOR_PARENT_RESOURCE_UUID, paramMap);
        List<XDBDocumentID> rows = this.getNamedParameterJdbcTemplate().query(SQL_GET_PARENT_RESOURCE_IDS_FOR_PARENT_RESOURCE_UUID,
                paramMap, new HistResourceDocumentIdRowMapper());
        long duration = System.currentTimeMillis() - begin;
        profileLogger.info("QUERYPROFILE: getParentResourceIdsContainingRelatedResource, execTime: {} ms, sql: {}, paramMap: {}",
                duration,
                SQL_GET_PARENT_RESOURCE_IDS_FOR_PARENT_RESOURCE_UUID,
                paramMap == null ? "null" : paramMap);
        logger.debug("getParentResourceIdsContainingRelatedResource(): relationResourceId: {}", relationResourceId);

        return rows;
    }

    /**
     * All three sets must be non-null, since isEmpty is called on each; an empty set contributes
     * no branch.
     */
    private String getPropertyInstanceIdArrayQS(Set<String> propertyNames, Set<String> propertyInstanceNames, Set<String> propertyElementNames) {

        Map<String, Object> paramMap = new HashMap<String, Object>();
        String sqlString = "";

        if (!propertyNames.isEmpty()) {
            // Property names and instance names both select RESOURCE_PROPERTY rows, while element
            // names select RESOURCE_ELEMENT rows by instance name.
            sqlString += "    SELECT piv.property_instance_id \n"
            + "    FROM hd_property_instance_v piv \n"
            + "    WHERE piv.property_name IN (:propertyNames) \n"
            + "      AND piv.property_category = 'RESOURCE_PROPERTY' \n";
            paramMap.put("propertyNames", propertyNames);
        }

        if (!propertyInstanceNames.isEmpty()) {
            // This is a reference comparison; sqlString is still the original "" literal only
            // while no branch has been appended, because += always yields a new string.
            if (sqlString != "") {
                // UNION, not UNION ALL, so an id matched by more than one set appears once in the
                // array.
                sqlString += "    UNION \n";
            }
            sqlString += "    SELECT piv.property_instance_id \n"
            + "    FROM hd_property_instance_v piv \n"
            + "    WHERE piv.property_instance_name IN (:propertyInstanceNames) \n"
            + "      AND piv.property_category = 'RESOURCE_PROPERTY' \n";
            paramMap.put("propertyInstanceNames", propertyInstanceNames);
        }

        if (!propertyElementNames.isEmpty()) {
            if (sqlString != "") {
                sqlString += "    UNION \n";
            }
            sqlString += "    SELECT piv.property_instance_id \n"
            + "    FROM hd_property_instance_v piv \n"
            + "    WHERE piv.property_instance_name IN (:propertyElementNames) \n"
            + "    AND piv.property_category = 'RESOURCE_ELEMENT' \n";
            paramMap.put("propertyElementNames", propertyElementNames);
        }

        // ARRAY(subquery) always yields exactly one row; no match gives an empty array rather than
        // no row.
        sqlString = "SELECT ARRAY(SELECT property_instance_id \n"
        + "  FROM ( \n" + sqlString + "    ) i \n  )::uuid[] AS property_instance_id_array \n";

        logSqlStatement(sqlString, paramMap);
        long begin = System.currentTimeMillis();
        List<String> rows = this.getNamedParameterJdbcTemplate().query(sqlString,
                paramMap, new PropertInstanceIdArrayRowMapper());
        long duration = System.currentTimeMillis() - begin;
        profileLogger.info("QUERYPROFILE: getPropertyInstanceIdArrayQS, execTime: {} ms, sql: {}, sqlParam: {}",
                duration,
                sqlString,
                paramMap == null ? "null" : paramMap);
        logger.debug("getPropertyInstanceIdArrayQS(): propertyNames: {}, propertyInstanceNames: {}, propertyElementNames: {}, result: {}",
                propertyNames,
                propertyInstanceNames,
                propertyElementNames,
                rows.isEmpty() || rows.get(0) == null ? "null" : rows.get(0));
        // The value is the PostgreSQL text form of a uuid array, e.g. "{id1,id2}", which a
        // ::uuid[] cast on a parameter can read back.
        return rows.isEmpty() ? null : rows.get(0);
    }

    private class PropertInstanceIdArrayRowMapper implements RowMapper<String> {
        @Override
        public String mapRow(ResultSet rs, int rowNum) throws SQLException {
            return rs.getString("property_instance_id_array");
        }
    }

    /**
     * Emits creation_time as a RESOURCE_ELEMENT property per resource with the same 9999999999999
     * end marker that the row mappers treat as an open end.
     */
    private static final String SELECT_CREATION_TIME_SQL =
        "SELECT \n" +
        "r.resource_id, \n" +
        "'" + ResourceElement.CREATION_TIME.toString() + "' as property_name, \n" +
        "'" + ResourceElement.CREATION_TIME.toString() + "' as property_instance_name, \n" +
        "creation_time as period_start_time, \n" + END_OF_TIME_MILLIS + " as period_end_time, \n" +
        "'NUMBER' as property_type, \n" +
        "'RESOURCE_ELEMENT' as property_category, \n" +
        "creation_time::text as property_value_string \n" +
        "FROM hd_resource r \n" +
        "WHERE r.resource_id = ANY(:resource_uuid_array::uuid[]) \n" +
        "\n" +
        "UNION ALL \n" +
        "\n";

    /**
     * The column list and order must stay identical to SELECT_CREATION_TIME_SQL, which may be
     * unioned in front of it.
     */
    private static final String SELECT_PROPERTY_TIME_SERIES_SQL = "SELECT rph.resource_id, piv.property_name, piv.property_instance_name, rph.period_start_time, rph.period_end_time, piv.property_type, piv.property_category, rph.property_value_string \n" +
        "FROM hd_resource_property_history rph \n" +
        "JOIN hd_property_instance_v piv \n" +
        "  ON rph.property_instance_id = piv.property_instance_id \n" +
        "WHERE rph.resource_id = ANY(:resource_uuid_array::uuid[]) \n" +
        "  AND rph.property_instance_id = ANY(:property_instance_id_array::uuid[]) \n";

    /**
     * BETWEEN is inclusive at both ends, so a time equal to a period's start or end matches that
     * period.
     */
    private static final String SELECT_PROPERTY_TIME_SERIES_SQL_AT_TIME = "SELECT rph.resource_id, piv.property_name, piv.property_instance_name, rph.period_start_time, rph.period_end_time, piv.property_type, piv.property_category, rph.property_value_string \n" +
            "FROM hd_resource_property_history rph \n" +
            "JOIN hd_property_instance_v piv \n" +
            "  ON rph.property_instance_id = piv.property_instance_id \n" +
            "WHERE rph.resource_id = ANY(:resource_uuid_array::uuid[]) \n" +
            "  AND rph.property_instance_id = ANY(:property_instance_id_array::uuid[]) \n" +
            "  AND :at_time BETWEEN rph.period_start_time AND rph.period_end_time \n";

    /**
     * An inclusive overlap test: a period 100 to 200 is matched by a range 150 to 300 and also by
     * 0 to 100.
     */
    private static final String SELECT_PROPERTY_TIME_SERIES_SQL_TIME_RANGE = "SELECT rph.resource_id, piv.property_name, piv.property_instance_name, rph.period_start_time, rph.period_end_time, piv.property_type, piv.property_category, rph.property_value_string \n" +
            "FROM hd_resource_property_history rph \n" +
            "JOIN hd_property_instance_v piv \n" +
            "  ON rph.property_instance_id = piv.property_instance_id \n" +
            "WHERE rph.resource_id = ANY(:resource_uuid_array::uuid[]) \n" +
            "  AND rph.property_instance_id = ANY(:property_instance_id_array::uuid[]) \n" +
            "  AND rph.period_end_time >= :start_time \n" +
            "  AND rph.period_start_time <= :end_time \n";

    /**
     * The ordering uses output column names so it applies to the whole union; the trailing
     * semicolon means it must be appended last.
     */
    private static final String SQL_SELECT_PROPERTY_TIME_SERIES_ORDER_BY = "ORDER BY resource_id, property_name, property_instance_name, period_start_time; \n";


    /**
     * Fragments are concatenated in order: this base, optionally the regex join, then the WHERE
     * clause, which carries the ORDER BY.
     */
    private static final String SQL_GET_PROPERTIES_BASE = "SELECT r.resource_id, hpi.property_instance_name, pt.property_type, \n" +
    "       hrp.property_value_string, hrp.period_start_time, hrp.period_end_time \n" +
    "FROM hd_resource r \n" +
    "LEFT JOIN hd_resource_property_history hrp \n" +
    "    ON hrp.resource_id = r.resource_id \n" +
    "JOIN hd_property_instance hpi \n" +
    "    ON hpi.property_instance_id = hrp.property_instance_id \n" +
    "JOIN hd_property p \n" +
    "    ON p.property_id = hpi.property_id \n" +
    "JOIN hd_property_category pc \n" +
    "    ON pc.property_category_id = p.property_category_id \n" +
    "JOIN hd_property_type pt \n" +
    "    ON pt.property_type_id = p.property_type_id \n";

    // Restricts property instances to names matching any of the given case-insensitive regexes
    private static final String SQL_GET_PROPERTIES_JOIN_FILTER_BY_PROPERTY_REGEX =
    		"JOIN ( \n" +
            "        SELECT DISTINCT property_instance_id \n" +
            "        FROM hd_property_instance pi \n" +
            "        WHERE pi.property_instance_name ~* ANY(:property_name_regex_array::text[]) \n" +
            "     ) pre \n" +
            "    ON pre.property_instance_id = hpi.property_instance_id \n";

    /**
     * This fragment ends with ORDER BY, so nothing may be appended after it; the time test is the
     * same inclusive overlap as the range query.
     */
    private static final String SQL_GET_PROPERTIES_WHERE_BETWEEN_TIMES_FOR_RESOURCE = "WHERE hrp.resource_id = :resource_id \n" +
    "    AND pc.property_category = 'RESOURCE_PROPERTY' \n" +
    "    AND ( \n" +
    "            hrp.period_start_time <= :end_time_millis \n" +
    "            AND hrp.period_end_time >= :start_time_millis \n" +
    "        ) \n" +
    " ORDER BY hpi.property_instance_name, hrp.period_start_time \n";

    private static final String SQL_GET_RESOURCE_PROPERTIES_FOR_UUID = "SELECT \n" +
    "  property_instance_name, \n" +
    "  property_value_string, \n" +
    "  property_type \n" +
    "FROM hd_get_resource_properties_at_time_tf(:resource_id, :at_time_millis) \n";

    // Property values whose period contains the given time
    private static final String SQL_GET_RESOURCE_PROPERTIES_FOR_UUIDS = "SELECT \n" +
        "    hrp.resource_id, hpi.property_instance_name, pt.property_type, \n" +
        "    hrp.property_value_string, hrp.period_start_time, hrp.period_end_time \n" +
        "FROM hd_resource_property_history hrp \n" +
        "JOIN hd_property_instance hpi \n" +
        "    ON hpi.property_instance_id = hrp.property_instance_id \n" +
        "JOIN hd_property p \n" +
        "    ON p.property_id = hpi.property_id \n" +
        "JOIN hd_property_category pc \n" +
        "    ON pc.property_category_id = p.property_category_id \n" +
        "    AND pc.property_category = 'RESOURCE_PROPERTY' \n" +
        "JOIN hd_property_type pt \n" +
        "    ON pt.property_type_id = p.property_type_id \n" +
        "WHERE hrp.resource_id = ANY(:resource_uuid_array::uuid[]) \n" +
        "    AND :at_time_millis BETWEEN hrp.period_start_time AND hrp.period_end_time \n";

    /**
     * Same as the UUID variant but keyed and returned by internal_id, which requires the extra
     * join to hd_resource.
     */
    private static final String SQL_GET_RESOURCE_PROPERTIES_FOR_INTERNAL_IDS = " SELECT \n" +
        "    r.internal_id, hpi.property_instance_name, pt.property_type, \n" +
        "    hrp.property_value_string, hrp.period_start_time, hrp.period_end_time \n" +
        "FROM hd_resource_property_history hrp \n" +
        "JOIN hd_resource r \n" +
        "    ON r.resource_id = hrp.resource_id \n" +
        "JOIN hd_property_instance hpi \n" +
        "    ON hpi.property_instance_id = hrp.property_instance_id \n" +
        "JOIN hd_property p \n" +
        "    ON p.property_id = hpi.property_id \n" +
        "JOIN hd_property_category pc \n" +
        "    ON pc.property_category_id = p.property_category_id \n" +
        "    AND pc.property_category = 'RESOURCE_PROPERTY' \n" +
        "JOIN hd_property_type pt \n" +
        "    ON pt.property_type_id = p.property_type_id \n" +
        "WHERE r.internal_id = ANY(:resource_internal_id_array::integer[]) \n" +
        "    AND :at_time_millis BETWEEN hrp.period_start_time AND hrp.period_end_time \n";
	
	/**
	 * Columns are read by name, so every query using this mapper must select resource_id,
	 * property_instance_name, property_type, property_value_string, period_start_time and
	 * period_end_time.
	 */
	private class PropertyUuidRowMapper implements RowMapper<IdentifiedPropertyRow<UUID>> {

		@Override
		public IdentifiedPropertyRow<UUID> mapRow(ResultSet rs, int rowNum) throws SQLException {
			// A period_end_time equal to 9999999999999L becomes a null end date. Any other value
			// is wrapped as milliseconds.
			return new IdentifiedPropertyRow<>(
					(UUID) rs.getObject("resource_id"),
					rs.getString("property_instance_name"),
					rs.getString("property_type"),
					rs.getString("property_value_string"),
					new Date(rs.getLong("period_start_time")),
					(rs.getLong("period_end_time") == END_OF_TIME_MILLIS) ? null : new Date(rs.getLong("period_end_time")));
		}
	}

	@Override
	public List<ResourcePropertyRow> getHistoricalResourcePropertiesQS(Set<UUID> resourceUuids, Set<String> propertyNames, Set<String> propertyInstanceNames, Set<String> propertyElementNames, long startTime, long endTime) {
		Validate.notNull(resourceUuids);
		// An empty id set returns an empty list without touching the database.
		if(resourceUuids.isEmpty()) {
			return Collections.emptyList();
		}

		Map<String, Object> paramMap = new HashMap<>();
		String sqlString = "";
		// The order of the ids does not matter, because ANY only tests membership.
		paramMap.put("resource_uuid_array", new PostgreSQLUuidArray(resourceUuids.toArray(new UUID[resourceUuids.size()])));
		paramMap.put("property_instance_id_array", getPropertyInstanceIdArrayQS(propertyNames, propertyInstanceNames, propertyElementNames));

		// equal start and end times select the values valid at that single point in time
		if(startTime == endTime) {
			paramMap.put("at_time", startTime);
			sqlString = "SELECT rph.resource_id, piv.property_name, piv.property_instance_name, rph.period_start_time, rph.period_end_time, piv.property_type, piv.property_category, rph.property_value_string \n"
			          + "FROM hd_resource_property_history rph \n"
			          + "JOIN hd_property_instance_v piv \n"
			          + "  ON rph.property_instance_id = piv.property_instance_id \n"
			          + "WHERE rph.resource_id = ANY(:resource_uuid_array::uuid[]) \n"
			          + "  AND rph.property_instance_id = ANY(:property_instance_id_array::uuid[]) \n"
			          + "  AND :at_time BETWEEN rph.period_start_time AND rph.period_end_time \n"
			          + "ORDER BY resource_id, property_name, property_instance_name, period_start_time; \n";
		} else {
			paramMap.put("start_time", startTime);
			paramMap.put("end_time", endTime);
			sqlString = "SELECT rph.resource_id, piv.property_name, piv.property_instance_name, rph.period_start_time, rph.period_end_time, piv.property_type, piv.property_category, rph.property_value_string \n"
			          + "FROM hd_resource_property_history rph \n"
			          + "JOIN hd_property_instance_v piv \n"
			          + "  ON rph.property_instance_id = piv.property_instance_id \n"
			          + "WHERE rph.resource_id = ANY(:resource_uuid_array::uuid[]) \n"
			          + "  AND rph.property_instance_id = ANY(:property_instance_id_array::uuid[]) \n"
			          + "  AND rph.period_end_time >= :start_time \n"
			          + "  AND rph.period_start_time <= :end_time \n"
			          + "ORDER BY resource_id, property_name, property_instance_name, period_start_time; \n";
		}
		// This requires a non-null propertyElementNames, and line 89 needs non-null propertyNames
		// and propertyInstanceNames. Only resourceUuids is checked up front. When CREATION_TIME is
		// requested, SELECT_CREATION_TIME_SQL is placed before the main statement.
		if(propertyElementNames.contains(String.valueOf(ResourceElement.CREATION_TIME.toString()))) {
			sqlString = SELECT_CREATION_TIME_SQL + sqlString;
		}

		// Only the query itself is timed. The profile line records the full SQL and parameters at
		// info level on every call.
		long begin = System.currentTimeMillis();
		List<ResourcePropertyRow> rows = getNamedParameterJdbcTemplate().query(sqlString, new MapSqlParameterSource(paramMap), new ResourcePropertyRowMapper());
		long duration = System.currentTimeMillis() - begin;
		profileLogger.info("QUERYPROFILE: getHistoricalResourcePropertiesQS, execTime: {} ms, sql: {}, paramMap: {}", duration, sqlString, (paramMap == null) ? "null" : paramMap);
		logger.debug("getHistoricalResourcePropertiesQS(): resourceUuids: {}, propertyInstanceNames: {}, propertyNames: {}, startTime: {}, endTime: {}", resourceUuids, propertyInstanceNames.isEmpty() ? "" : propertyInstanceNames, propertyNames.isEmpty() ? "" : propertyNames, startTime, endTime);
		return rows;
	}
	
	/**
	 * Gets the resource property history of one resource within a time range.<br>
	 * The returned list is sorted by property instance name and period start time.
	 *
	 * @param resourceUuid the id of the resource to get properties for.
	 * @param staticPropertyKeys plain property keys to filter on or null
	 * @param templatePropertyKeys template (pipe-terminated) property key filters or null
	 * @param startTime The beginning time of the range to look for property values.
	 *                     The start time is in milliseconds.
	 * @param endTime The end time of the range to look for property values.
	 *                   The end time is in milliseconds.
	 * @return A list of property rows with resource id, name, type, value and validity period.
	 */
	@Override
	public List<IdentifiedPropertyRow<UUID>> getHistoricalResourceProperties(UUID resourceUuid, Set<String> staticPropertyKeys, Set<String> templatePropertyKeys, long startTime, long endTime) {
		Validate.notNull(resourceUuid);

		Map<String, Object> paramMap = new HashMap<>();
		paramMap.put("resource_id", resourceUuid);
		paramMap.put("start_time_millis", startTime);
		paramMap.put("end_time_millis", endTime);

		// Join to a subquery to be used as a filter on distinct property instances matching the given key patterns
		int propertyKeyCount = ((staticPropertyKeys == null) ? 0 : staticPropertyKeys.size()) + ((templatePropertyKeys == null) ? 0 : templatePropertyKeys.size());
		if(propertyKeyCount > 0) {
			Set<String> propertyKeyRegexes = new HashSet<>(propertyKeyCount);
			if(staticPropertyKeys != null && !staticPropertyKeys.isEmpty()) {
				for(String propertyName: staticPropertyKeys) {
					// Static keys are matched literally. For "cpu|speed" the Java literal yields
					// cpu\\|speed; the array literal parser then turns \\ into \, so PostgreSQL
					// receives cpu\|speed, which matches a literal pipe.
					propertyKeyRegexes.add(propertyName.replace("|", "\\\\|"));
				}
			}
			if(templatePropertyKeys != null && !templatePropertyKeys.isEmpty()) {
				for(String propertyName: templatePropertyKeys) {
					// the optional ":.+" allows a property instance index
					propertyKeyRegexes.add(propertyName.replace("|", "(:.+)?\\\\|"));
				}
			}
			// The patterns are sent as one text array literal, for example
			// {cpu\\|speed,mem(:.+)?\\|}. They are joined without quoting.
			paramMap.put("property_name_regex_array", "{" + StringUtils.join(propertyKeyRegexes, ",") + "}");
		}
		
		// The regex subquery is appended only when property_name_regex_array was put in the map,
		// so the SQL and its parameters stay in step. ~* matches case-insensitively and is not
		// anchored to the whole name.
		String SQL_GET_PROPERTIES = "SELECT r.resource_id, hpi.property_instance_name, pt.property_type, \n"
		                          + "       hrp.property_value_string, hrp.period_start_time, hrp.period_end_time \n"
		                          + "FROM hd_resource r \n"
		                          + "LEFT JOIN hd_resource_property_history hrp \n"
		                          + "    ON hrp.resource_id = r.resource_id \n"
		                          + "JOIN hd_property_instance hpi \n"
		                          + "    ON hpi.property_instance_id = hrp.property_instance_id \n"
						          + "JOIN hd_property p \n"
		                          + "    ON p.property_id = hpi.property_id \n"
		                          + "JOIN hd_property_category pc \n"
		                          + "    ON pc.property_category_id = p.property_category_id \n"
						          + "JOIN hd_property_type pt \n"
		                          + "    ON pt.property_type_id = p.property_type_id \n"
		                          + ((paramMap.containsKey("property_name_regex_array")) ?
		                        		  "JOIN ( \n"
		                        		+ "        SELECT DISTINCT property_instance_id \n"
										+ "        FROM hd_property_instance pi \n"
										+ "        WHERE pi.property_instance_name ~* ANY(:property_name_regex_array::text[]) \n"
										+ "     ) pre \n"
										+ "    ON pre.property_instance_id = hpi.property_instance_id \n"
										: "")
		                          + "WHERE hrp.resource_id = :resource_id \n"
		                          + "    AND pc.property_category = 'RESOURCE_PROPERTY' \n"
		                          + "    AND ( \n"
		                          + "            hrp.period_start_time <= :end_time_millis \n"
		                          + "            AND hrp.period_end_time >= :start_time_millis \n"
		                          + "        ) \n"
		                          + " ORDER BY hpi.property_instance_name, hrp.period_start_time \n"
		                          ;

		logSqlStatement(SQL_GET_PROPERTIES, paramMap);
		long begin = System.currentTimeMillis();
		List<IdentifiedPropertyRow<UUID>>  rows = getNamedParameterJdbcTemplate().query(SQL_GET_PROPERTIES, paramMap, new PropertyUuidRowMapper());
		long duration = System.currentTimeMillis() - begin;
        profileLogger.info("QUERYPROFILE: getHistoricalResourceProperties, execTime: {} ms, sql: {}, paramMap: {}", duration, SQL_GET_PROPERTIES, (paramMap == null) ? "null" : paramMap);
		logger.debug("getHistoricalResourceProperties(): resourceUuid: {}, startTime: {}, endTime: {}", resourceUuid, startTime, endTime);
        return rows;
	}

	@Override
	public List<ResourceProperty> getHistoricalResourcePropertiesAtTime(UUID resourceUuid, long atTime) {
		Validate.notNull(resourceUuid);

		Map<String, Object> paramMap = new HashMap<>(2);
		paramMap.put("resource_id", resourceUuid);
		paramMap.put("at_time_millis", atTime);

		String SQL_GET_HIST_RESOURCE_PROPERTIES_AT_TIME = "SELECT \n"
				                                         + "  property_instance_name, \n"
				                                         + "  property_value_string, \n"
				                                         + "  property_type \n"
				                                         + "FROM hd_get_resource_properties_at_time_tf(:resource_id, :at_time_millis) \n";
				                                         
		
		logSqlStatement(SQL_GET_HIST_RESOURCE_PROPERTIES_AT_TIME, paramMap);
		long begin = System.currentTimeMillis();
		List<ResourceProperty> rows = getNamedParameterJdbcTemplate().query(SQL_GET_HIST_RESOURCE_PROPERTIES_AT_TIME, paramMap, new HistResourcePropertyRowMapper());
		long duration = System.currentTimeMillis() - begin;
		profileLogger.info("QUERYPROFILE: getHistoricalResourcePropertiesAtTime, execTime: {} ms, sql: {}, sqlParam: {}", duration, SQL_GET_HIST_RESOURCE_PROPERTIES_AT_TIME, (paramMap == null) ? "null" : paramMap);
		// Only the first returned row is logged. "null" stands in for an empty result.
		logger.debug("getHistoricalResourcePropertiesAtTime(): resourceUuid: {}, atTime: {}, row: {}", resourceUuid, atTime, (rows.isEmpty()) ? "null" : rows.get(0)); 
        return rows;
	}

	private class HistResourcePropertyRowMapper implements RowMapper<ResourceProperty>
	{

		@Override
		public ResourceProperty mapRow(ResultSet rs, int rowNum) throws SQLException {
			ResourceProperty row = new ResourceProperty();
			row.setPropertyName(rs.getString("property_instance_name"));
			row.setPropertyValue(rs.getString("property_value_string"));
			// valueOf throws IllegalArgumentException when the stored type is not a
			// ResourcePropertyType constant, and NullPointerException when it is null.
			row.setPropertyType(ResourcePropertyType.valueOf(rs.getString("property_type")));
			return row;
		}
	}
	
	@Override
	public List<IdentifiedPropertyRow<UUID>> getHistoricalResourcePropertiesAtTimeForUuids(List<UUID> resourceUuids, long atTime) {
		Validate.notNull(resourceUuids);
		// An empty id list returns an empty list without querying.
		if(resourceUuids.isEmpty()) {
			return Collections.emptyList();
		}
		
		Map<String, Object> paramMap = new HashMap<>();
		paramMap.put("resource_uuid_array", new PostgreSQLUuidArray(resourceUuids.toArray(new UUID[resourceUuids.size()])));
		paramMap.put("at_time_millis", atTime);

		String SQL_GET_PROPERTIES = "SELECT \n"
		                          + "    hrp.resource_id, hpi.property_instance_name, pt.property_type, \n"
		                          + "    hrp.property_value_string, hrp.period_start_time, hrp.period_end_time \n"
		                          + "FROM hd_resource_property_history hrp \n"
		                          + "JOIN hd_property_instance hpi \n"
		                          + "    ON hpi.property_instance_id = hrp.property_instance_id \n"
		                          + "JOIN hd_property p \n"
		                          + "    ON p.property_id = hpi.property_id \n"
		                          + "JOIN hd_property_category pc \n"
		                          + "    ON pc.property_category_id = p.property_category_id \n"
		                          + "    AND pc.property_category = 'RESOURCE_PROPERTY' \n"
		                          + "JOIN hd_property_type pt \n"
		                          + "    ON pt.property_type_id = p.property_type_id \n"
		                          + "WHERE hrp.resource_id = ANY(:resource_uuid_array::uuid[]) \n"
		                          + "    AND :at_time_millis BETWEEN hrp.period_start_time AND hrp.period_end_time \n"
		                          ;

		// The timer starts before logSqlStatement, so the measured duration includes the time
		// spent logging.
		long begin = System.currentTimeMillis();
		logSqlStatement(SQL_GET_PROPERTIES, paramMap);
		List<IdentifiedPropertyRow<UUID>> rows;
		// The exception is logged and rethrown unchanged. No profile line is written for a failed
		// query.
		try {
			rows = getNamedParameterJdbcTemplate().query(SQL_GET_PROPERTIES, paramMap, new PropertyUuidRowMapper());
		} catch(Throwable t) {
			logTargetedErrorMessages(t);
			throw t;
		}
		long duration = System.currentTimeMillis() - begin;
        profileLogger.info("QUERYPROFILE: getHistoricalResourcePropertiesAtTimeForUuids, execTime: {} ms, sql: {}, paramMap: {}", duration, SQL_GET_PROPERTIES, (paramMap == null) ? "null" : paramMap);
        logger.debug("getHistoricalResourcePropertiesAtTimeForUuids(): resourceUuids: {}, atTime: {}", resourceUuids, atTime);
		return rows;
	}

	private class PropertyInternalIdRowMapper implements RowMapper<IdentifiedPropertyRow<Integer>> {

		@Override
		public IdentifiedPropertyRow<Integer> mapRow(ResultSet rs, int rowNum) throws SQLException {
			// Same mapping as PropertyUuidRowMapper, except the id is read from internal_id. The
			// query must therefore select that column by name.
			return new IdentifiedPropertyRow<>(
					rs.getInt("internal_id"),
					rs.getString("property_instance_name"),
					rs.getString("property_type"),
					rs.getString("property_value_string"),
					new Date(rs.getLong("period_start_time")),
					(rs.getLong("period_end_time") == END_OF_TIME_MILLIS) ? null : new Date(rs.getLong("period_end_time")));
		}
	}
	
	@Override
	public List<IdentifiedPropertyRow<Integer>> getHistoricalResourcePropertiesAtTimeForInternalIds(List<Integer> internalIds, long atTime) {
		Validate.notNull(internalIds);
		// An empty id list returns an empty list without querying.
		if(internalIds.isEmpty()) {
			return Collections.emptyList();
		}
		Map<String, Object> paramMap = new HashMap<>();
		paramMap.put("resource_internal_id_array", new PostgreSQLInt4Array(toIntArray(internalIds)));
		paramMap.put("at_time_millis", atTime);

		String SQL_GET_PROPERTIES = " SELECT \n"
		                          + "    r.internal_id, hpi.property_instance_name, pt.property_type, \n"
		                          + "    hrp.property_value_string, hrp.period_start_time, hrp.period_end_time \n"
		                          + "FROM hd_resource_property_history hrp \n"
		                          + "JOIN hd_resource r \n"
		                          + "    ON r.resource_id = hrp.resource_id \n"
		                          + "JOIN hd_property_instance hpi \n"
		                          + "    ON hpi.property_instance_id = hrp.property_instance_id \n"
		                          + "JOIN hd_property p \n"
		                          + "    ON p.property_id = hpi.property_id \n"
		                          + "JOIN hd_property_category pc \n"
		                          + "    ON pc.property_category_id = p.property_category_id \n"
		                          + "    AND pc.property_category = 'RESOURCE_PROPERTY' \n"
		                          + "JOIN hd_property_type pt \n"
		                          + "    ON pt.property_type_id = p.property_type_id \n"
		                          + "WHERE r.internal_id = ANY(:resource_internal_id_array::integer[]) \n"
		                          + "    AND :at_time_millis BETWEEN hrp.period_start_time AND hrp.period_end_time \n"
		                          ;

		long begin = System.currentTimeMillis();
		logSqlStatement(SQL_GET_PROPERTIES, paramMap);
		List<IdentifiedPropertyRow<Integer>> rows;
		// Logged and rethrown unchanged as in the UUID variant. No profile line is written on
		// failure.
		try {
			rows = getNamedParameterJdbcTemplate().query(SQL_GET_PROPERTIES, paramMap, new PropertyInternalIdRowMapper());
		} catch(Throwable t) {
			logTargetedErrorMessages(t);
			throw t;
		}
		long duration = System.currentTimeMillis() - begin;
        profileLogger.info("QUERYPROFILE: getHistoricalResourcePropertiesAtTimeForInternalIds, execTime: {} ms, sql: {}, paramMap: {}", duration, SQL_GET_PROPERTIES, (paramMap == null) ? "null" : paramMap);
        logger.debug("getHistoricalResourcePropertiesAtTimeForInternalIds(): internalIds: {}, atTime: {}", internalIds, atTime);
		return rows;
	}

	/**
	 * The name is fixed into the string when the class loads. LIMIT 1 keeps the scalar subquery to
	 * one row, so the = comparison cannot fail when several RESOURCE_ELEMENT instances share that
	 * name.
	 */
	private static final String SQL_GET_RESOURCE_KEYS_AT_TIME = 
			"SELECT hrp.resource_id, hrp.property_value_string \n"
			+ "FROM hd_resource_property_history hrp \n"
			+ "WHERE hrp.resource_id = ANY(:resource_uuid_array::uuid[]) \n"
			+ "  AND hrp.property_instance_id = (SELECT property_instance_id \n"
			+ "                                  FROM hd_property_instance_v \n"
			+ "                                  WHERE property_instance_name = '" + ResourceElement.RESOURCE_KEY.toString() + "' \n"
			+ "                                    AND property_category = 'RESOURCE_ELEMENT' \n"
			+ "                                    LIMIT 1) \n"
			+ "  AND :at_time_millis BETWEEN hrp.period_start_time and hrp.period_end_time \n";
	
	/**
	 * Each execution deletes at most :batch_size rows, so purging everything older than the purge
	 * time takes repeated runs until nothing is deleted. PostgreSQL DELETE has no LIMIT clause, so
	 * the batch is chosen by ctid in a subquery. Only periods that ended strictly before the purge
	 * time are removed.
	 */
	private static final String SQL_ALL_LOCAL_RESOURCE_IDS = 
			"SELECT resource_id \n"
			+ "FROM hd_resource \n";
	
	
	//
	// Maintenance-related queries
	//

	private static final String SQL_DELETE_RESOURCE_PROPERTIES_BEFORE_PURGE_TIME = 
			"DELETE FROM hd_resource_property_history \n"
			+ "WHERE ctid = ANY(ARRAY( \n"
			+ "        SELECT ctid \n"
			+ "        FROM hd_resource_property_history \n"
			+ "        WHERE period_end_time < :purge_time_millis \n"
			+ "            AND resource_id = ANY(:purge_resource_uuid_array::uuid[]) \n"
			+ "        LIMIT :batch_size \n"
			+ "    )) \n";

	/**
	 * Batched by ctid in the same way as the property purge above, with the same strict purge-time
	 * comparison and the same per-run limit.
	 */
	private static final String SQL_DELETE_RESOURCE_RELATIONSHIPS_BEFORE_PURGE_TIME =
			"DELETE FROM hd_resource_relationship_history \n"
			+ "WHERE ctid = ANY(ARRAY( \n"
			+ "        SELECT ctid \n"
			+ "        FROM hd_resource_relationship_history \n"
			+ "        WHERE period_end_time < :purge_time_millis \n"
			+ "            AND resource_id = ANY(:purge_resource_uuid_array::uuid[]) \n"
			+ "        LIMIT :batch_size \n"
			+ "    )) \n";
	
	
	private static final String SQL_GET_SERIALIZED_RESOURCE = 
			"SELECT resource_id, internal_id, creation_time, deletion_time, adapter_kind, resource_kind, resource_name \n"
			+ "FROM hd_resource \n"
			+ "WHERE resource_id = :resource_id \n";
	
	/**
	 * This hashes the text form of the aggregated hd_resource rows. If no row matches, md5_hash is
	 * null.
	 */
	private static final String SQL_GET_RESOURCE_HASH = 
			"SELECT MD5(CAST(array_agg(i.*) AS text)) AS md5_hash \n"
			+ "FROM ( \n"
			+ "  SELECT resource_id, internal_id, creation_time, deletion_time, adapter_kind, resource_kind, resource_name \n"
			+ "  FROM hd_resource  \n"
			+ "  WHERE resource_id = :resource_id \n"
			+ ") i; \n";
	
	/**
	 * The ORDER BY makes the hash independent of the order rows come back in. A resource with no
	 * rows gives a null array_agg, so md5_hash is null.
	 */
	private static final String SQL_GET_RESOURCE_PROPERTIES_HASH = 
			"SELECT MD5(CAST(array_agg(i.* ORDER BY period_start_time, period_end_time, property_instance_name) AS text)) AS md5_hash \n"
			+ "FROM ( \n"
			+ "  SELECT resource_id, period_start_time, period_end_time, property_instance_name, property_value_string, property_category, property_type \n"
			+ "  FROM hd_resource_property_history_v  \n"
			+ "  WHERE resource_id = :resource_id \n"
			+ ") i; \n";


	/**
	 * A property row that also carries the id of the resource it belongs to.
	 */
	public class IdentifiedPropertyRow<T> extends PropertyRow {
		private final T id;
		/**
		 * This is a non-static inner class, so creating one outside the DAO requires an enclosing
		 * HistoricalDataSqlDao instance.
		 */
		public IdentifiedPropertyRow(T id, String propertyName, String propertyType, String propertyValue,
				Date startTime, Date endTime) {
			super(propertyName, propertyType, propertyValue, startTime, endTime);
			this.id = id;		
		}
		public final T getId() {
			return id;
		}
	}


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
      Validate.isTrue(purgeTimeMillis <= END_OF_TIME_MILLIS,
            String.format("Historical data purgeDateMillis parameter must be <= %d",
               END_OF_TIME_MILLIS),
            new Object[] {});
      purgeTimeMillis = ((purgeTimeMillis > END_OF_TIME_MILLIS) ? END_OF_TIME_MILLIS : purgeTimeMillis);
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
      Validate.isTrue(purgeTimeMillis <= END_OF_TIME_MILLIS,
            String.format("Historical data purgeDateMillis parameter must be <= %d",
               END_OF_TIME_MILLIS),
            new Object[] {});
      purgeTimeMillis = ((purgeTimeMillis > END_OF_TIME_MILLIS) ? END_OF_TIME_MILLIS : purgeTimeMillis);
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


    @Override
    public List<SerializedResourcePropertyRow> getSerializedResourcePropertyRows(UUID resourceId, Set<Long> propertySyncDates) {
        // A null resourceId makes Validate.notNull throw NullPointerException before any SQL is
        // built.
        Validate.notNull(resourceId);

        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("resource_id", resourceId);

        // Rows are ordered by resource, property instance and start time, so each property's
        // periods arrive in time order. The excluded property_instance_id is filtered out in both
        // variants of this query.
        String sqlStmt = "SELECT rph.resource_id, rph.property_name, rph.property_instance_name, rph.period_start_time, rph.period_end_time, rph.property_type, rph.property_category, rph.property_value_string \n" +
                "FROM hd_resource_property_history_v rph \n" +
                "WHERE resource_id = :resource_id \n" +
                "  AND property_instance_id != '109882b9-2d70-826b-81a8-879145a4cf13' --resource_version_id \n" +
                "ORDER BY resource_id, property_instance_id, period_start_time; \n";
        // A null set means every period of the resource is returned. An empty set returns an empty
        // list without touching the database, since no period_start_time can match an empty list
        // of dates.
        if (propertySyncDates != null) {
            if (propertySyncDates.isEmpty()) {
                return new ArrayList<>();
            }
            
            // The sync dates travel as a single array parameter, which the SQL casts to bigint[]
            // and matches with ANY. The statement text stays the same however many dates are
            // passed.
            paramMap.put("period_start_time_array", new PostgreSQLInt8Array(toLongArray(propertySyncDates)));

            sqlStmt = "SELECT rph.resource_id, rph.property_name, rph.property_instance_name, rph.period_start_time, rph.period_end_time, rph.property_type, rph.property_category, rph.property_value_string \n" +
                    "FROM hd_resource_property_history_v rph \n" + 
                    "WHERE rph.resource_id = :resource_id \n" +
                    "  AND property_instance_id != '109882b9-2d70-826b-81a8-879145a4cf13' --resource_version_id \n" +
                    "  AND rph.period_start_time = ANY(:period_start_time_array::bigint[]) \n" +
                  "ORDER BY resource_id, property_instance_id, period_start_time; \n";
        }
        // Only the SQL text is logged here; a null is passed in place of the parameter map.
        logSqlStatement(sqlStmt, null);

        // The measured duration covers the query and the mapping of every row, using wall-clock
        // milliseconds.
        long begin = System.currentTimeMillis();
        // Each call creates a new row mapper, and results keep the database's ORDER BY order.
        List<SerializedResourcePropertyRow> rows = getNamedParameterJdbcTemplate().query(
                sqlStmt,
                new MapSqlParameterSource(paramMap),
                new SerializedResourcePropertyRowMapper());
        long duration = System.currentTimeMillis() - begin;

        // The profile log line includes the full SQL text on every call.
        profileLogger.info("QUERYPROFILE: getSerializedResourcePropertyRows, execTime: {} ms, sql: {}", duration, sqlStmt);

        logger.debug("getSerializedResourcePropertyRows(): count: {}", rows.size());
        return rows;
    }

    /**
     * This is a non-static inner class, so creating one needs an instance of the DAO. That is why
     * it is constructed inside the query methods.
     */
    public class SerializedResourcePropertyRowMapper implements RowMapper<SerializedResourcePropertyRow> {
        @Override
        public SerializedResourcePropertyRow mapRow(ResultSet rs, int rowNum) throws SQLException {
            SerializedResourcePropertyRow row = new SerializedResourcePropertyRow();

            // rs.getLong returns 0 for SQL NULL, so a missing start or end time becomes 0 here,
            // not null.
            row.setResourceId((UUID) rs.getObject("resource_id"));
            row.setPropertyInstanceName(rs.getString("property_instance_name"));
            row.setPeriodStartTime(rs.getLong("period_start_time"));
            row.setPeriodEndTime(rs.getLong("period_end_time"));
            row.setPropertyType(rs.getString("property_type"));
            row.setPropertyCategory(rs.getString("property_category"));
            row.setPropertyValue(rs.getString("property_value_string"));

            return row;
        }
    }

    @Override
    public List<SerializedResourceRelationshipRow> getSerializedResourceRelationshipRows(UUID resourceId, Set<Long> relationshipSyncDates) {
        Validate.notNull(resourceId);

        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("resource_id", resourceId);

        // Ordering is by relation_type_id, which is not selected. Changing the ORDER BY or the
        // view must keep that column available for sorting.
        String sqlStmt = "SELECT rrh.resource_id, rrh.relation_resource_id, rrh.relation_type, rrh.period_start_time, rrh.period_end_time, rrh.relation_internal_id, rrh.adapter_instance_id, rrh.creation_time \n" +
                "FROM hd_resource_relationship_upsert_v rrh \n" +
                "WHERE rrh.resource_id = :resource_id \n" +
                "ORDER BY rrh.resource_id, rrh.relation_resource_id, rrh.relation_type_id, rrh.period_start_time; \n";
        // Same rule as for properties: null returns all periods, and an empty set returns an empty
        // list without a query.
        if (relationshipSyncDates != null) {
            if (relationshipSyncDates.isEmpty()) {
                return new ArrayList<>();
            }
            
            paramMap.put("period_start_time_array", new PostgreSQLInt8Array(toLongArray(relationshipSyncDates)));

            sqlStmt = "SELECT rrh.resource_id, rrh.relation_resource_id, rrh.relation_type, rrh.period_start_time, rrh.period_end_time, rrh.relation_internal_id, rrh.adapter_instance_id, rrh.creation_time \n" +
                    "FROM hd_resource_relationship_upsert_v rrh \n" + 
                    "WHERE rrh.resource_id = :resource_id \n" +
                    "    AND rrh.period_start_time = ANY(:period_start_time_array::bigint[]) \n" +
                    "ORDER BY rrh.resource_id, rrh.relation_resource_id, rrh.relation_type_id, rrh.period_start_time; \n";
        }
        logSqlStatement(sqlStmt, null);

        long begin = System.currentTimeMillis();
        List<SerializedResourceRelationshipRow> rows = getNamedParameterJdbcTemplate().query(
                sqlStmt,
                new MapSqlParameterSource(paramMap),
                new SerializedResourceRelationshipRowMapper());
        long duration = System.currentTimeMillis() - begin;

        profileLogger.info("QUERYPROFILE: getSerializedResourceRelationshipRows, execTime: {} ms, sql: {}", duration, sqlStmt);
        
        // The count is logged only at debug level.
        logger.debug("getSerializedResourceRelationshipRows(): count: {}", rows.size());
        return rows;
    }

    public class SerializedResourceRelationshipRowMapper implements RowMapper<SerializedResourceRelationshipRow> {
        @Override
        public SerializedResourceRelationshipRow mapRow(ResultSet rs, int rowNum) throws SQLException {
            SerializedResourceRelationshipRow row = new SerializedResourceRelationshipRow();

            row.setResourceId((UUID) rs.getObject("resource_id"));
            row.setRelationResourceId((UUID) rs.getObject("relation_resource_id"));
            row.setRelationType(rs.getString("relation_type"));
            row.setPeriodStartTime(rs.getLong("period_start_time"));
            row.setPeriodEndTime(rs.getLong("period_end_time"));
            // rs.getInt and rs.getLong return 0 for SQL NULL, so a missing internal id, adapter
            // instance id or creation time reads as 0.
            row.setRelationInternalId(rs.getInt("relation_internal_id"));
            row.setCreationTime(rs.getLong("creation_time"));
            row.setAdapterInstanceId(rs.getInt("adapter_instance_id"));

            return row;
        }
    }


    /**
     * Runs one anonymous PL/pgSQL block that alters every table owned by vcops whose name matches
     * 'hd_%'. Tables are processed in name order, and RAISE INFO reports each command. The boolean
     * is written into the SQL text as true or false. Any failure is logged and swallowed, so
     * callers never learn whether the change was applied.
     */
    public void setAutovacuumForHistoricalDataTables(boolean isEnabled) {
        logger.debug("Setting autovacuum to " + isEnabled + " on historical data tables");

        //
        // Turn autovacuum on and off for historical data tables
        //
        String sql = "DO $$ \n" +
            "DECLARE \n" +
            "    v_cmd_string text; \n" +
            "    v_tblname text; \n" +
            "BEGIN \n" +
            "    FOR v_tblname IN (SELECT tablename FROM pg_tables WHERE tableowner = 'vcops' AND tablename LIKE 'hd_%' ORDER BY tablename) LOOP \n" +
            "        v_cmd_string := 'ALTER TABLE ' || v_tblname || ' SET (autovacuum_enabled = " + isEnabled + ", toast.autovacuum_enabled = " + isEnabled + ")'; \n" +
            "        RAISE INFO '%', v_cmd_string; \n" + 
            "        EXECUTE v_cmd_string; \n" + 
            "    END LOOP; \n" + 
            "END$$; \n";
        // Throwable is caught, not just SQLException, so errors from the JDBC layer are also
        // logged rather than propagated.
        try {
            execStatement(sql);
        } catch (Throwable e) {
            logger.error("Error setting autovacuum to " + isEnabled + " on historical data tables", e);
        }
    }

    /**
     * Runs ANALYZE over the same set of tables as setAutovacuumForHistoricalDataTables. Like that
     * method, it logs any failure and does not rethrow it.
     */
    public void analyzeHistoricalDataTables() {
        logger.info("Running ANALYZE on historical data tables");

        String sql = "DO $$ \n" +
                "DECLARE \n" +
                "    v_cmd_string text; \n" +
                "    v_tblname text; \n" +
                "BEGIN \n" +
                "    FOR v_tblname IN (SELECT tablename FROM pg_tables WHERE tableowner = 'vcops' AND tablename LIKE 'hd_%' ORDER BY tablename) LOOP \n" +
                "        v_cmd_string := 'ANALYZE ' || v_tblname; \n" +
                "        RAISE INFO '%', v_cmd_string; \n" +
                "        EXECUTE v_cmd_string; \n" +
                "    END LOOP; \n" +
                "END$$; \n";
        try {
        	// Errors are handled as in setAutovacuumForHistoricalDataTables.
        	execStatement(sql);
        } catch (Throwable e) {
            logger.error("Error running ANALYZE on historical data tables", e);
        }
    }

    public class ResourcePropertyRow {
        private UUID resourceId;
        private String propertyName;
        private String propertyInstanceName;
        private String propertyType;
        private String propertyCategory;
        /**
         * The period times are boxed Longs so a row can hold a null end time, which
         * ResourcePropertyRowMapper sets in place of 9999999999999.
         */
        private Long periodStartTime;
        private Long periodEndTime;
        private String propertyValue;

        public UUID getResourceId() {
            return resourceId;
        }
        public void setResourceId(UUID resourceId) {
            this.resourceId = resourceId;
        }
        public String getPropertyName() {
            return propertyName;
        }
        public void setPropertyName(String propertyName) {
            this.propertyName = propertyName;
        }
        public String getPropertyInstanceName() {
            return propertyInstanceName;
        }
        public void setPropertyInstanceName(String propertyInstanceName) {
            this.propertyInstanceName = propertyInstanceName;
        }
        public Long getPeriodStartTime() {
            return periodStartTime;
        }
        public void setPeriodStartTime(Long periodStartTime) {
            this.periodStartTime = periodStartTime;
        }
        public Long getPeriodEndTime() {
            return periodEndTime;
        }
        public void setPeriodEndTime(Long periodEndTime) {
            this.periodEndTime = periodEndTime;
        }
        public String getPropertyType() {
            return propertyType;
        }
        public void setPropertyType(String propertyType) {
            this.propertyType = propertyType;
        }
        public String getPropertyCategory() {
            return propertyCategory;
        }
        public void setPropertyCategory(String propertyCategory) {
            this.propertyCategory = propertyCategory;
        }
        public String getPropertyValue() {
            return propertyValue;
        }
        public void setPropertyValue(String propertyValue) {
            this.propertyValue = propertyValue;
        }

        @Override
        public String toString() {
            return "ResourcePropertyRow [resourceId=" + resourceId + ", propertyName=" + propertyName + ", propertyInstanceName=" + propertyInstanceName + ", periodStartTime=" + periodStartTime + ", periodEndTime=" + periodEndTime + ", propertyType=" + propertyType + ", propertyCategory=" + propertyCategory + ", propertyValue=" + propertyValue
                    + "]";
        }
    }

    public class ResourcePropertyRowMapper implements RowMapper<ResourcePropertyRow> {
        @Override
        public ResourcePropertyRow mapRow(ResultSet rs, int rowNum) throws SQLException {
            ResourcePropertyRow row = new ResourcePropertyRow();

            row.setResourceId((UUID) rs.getObject("resource_id"));
            row.setPropertyName(rs.getString("property_name"));
            row.setPropertyInstanceName(rs.getString("property_instance_name"));
            row.setPeriodStartTime(rs.getLong("period_start_time"));
            // A stored period_end_time of 9999999999999 is returned as null, so callers see a null
            // end time rather than that number. The same rule is applied in the relationship and
            // property mappers further down.
            row.setPeriodEndTime(getNullableLong(rs, "period_end_time").equals(Long.valueOf(END_OF_TIME_MILLIS)) ? null : getNullableLong(rs, "period_end_time"));
            row.setPropertyType(rs.getString("property_type"));
            row.setPropertyCategory(rs.getString("property_category"));
            row.setPropertyValue(rs.getString("property_value_string"));
            return row;
        }
    }

    public class SerializedResourceRowMapper implements RowMapper<SerializedResourceRow> {
        @Override
        public SerializedResourceRow mapRow(ResultSet rs, int rowNum) throws SQLException {
            SerializedResourceRow row = new SerializedResourceRow();

            // Unlike the other mappers, this one reads every column through the nullable helpers,
            // so SQL NULLs are kept as nulls instead of turning into 0.
            row.setResourceId((UUID) getNullableObject(rs, "resource_id"));
            row.setInternalId(getNullableInteger(rs, "internal_id"));
            row.setCreationTime(getNullableLong(rs, "creation_time"));
            row.setDeletionTime(getNullableLong(rs, "deletion_time"));
            row.setAdapterKind(getNullableString(rs, "adapter_kind"));
            row.setResourceKind(getNullableString(rs, "resource_kind"));
            row.setResourceName(getNullableString(rs, "resource_name"));
            return row;
        }
    }

    /**
     * Mapped rows carry no parent resource id, because this mapper uses the two-argument
     * RelationshipRow constructor.
     */
    public class RelationshipRowMapper implements RowMapper<RelationshipRow> {

        @Override
        public RelationshipRow mapRow(ResultSet rs, int rowNum) throws SQLException {

            // This mapper builds its document ID with ObjectType.RESOURCE, while
            // RelationshipWithParentUuidRowMapper uses HISTORICAL_RELATIONSHIP. Start and end
            // times are converted with TimeUtils.dateToIsoString.
            return new RelationshipRow(new RelationResourceId(rs.getString("relation_type"), null, new XDBDocumentID(ObjectType.RESOURCE, rs.getObject("relation_resource_id").toString(), rs.getInt("relation_internal_id")),
                    rs.getInt("adapter_instance_id"), rs.getLong("creation_time")), new HisRelationshipDb.Period(TimeUtils.dateToIsoString(rs.getLong("period_start_time")), rs.getLong("period_end_time") == END_OF_TIME_MILLIS ? null : TimeUtils.dateToIsoString(rs.getLong("period_end_time"))));
        }

    }

    /**
     * This mapper also reads resource_id, so any query used with it must select that column. The
     * parent UUID is stored in the RelationshipRow.
     */
    public class RelationshipWithParentUuidRowMapper extends RelationshipRowMapper {

        @Override
        public RelationshipRow mapRow(ResultSet rs, int rowNum) throws SQLException {
            // The remaining fields are built exactly as in RelationshipRowMapper, apart from the
            // ObjectType.
            return new RelationshipRow((UUID)rs.getObject("resource_id"), // Include parent resource uuid
                    new RelationResourceId(rs.getString("relation_type"), null, new XDBDocumentID(ObjectType.HISTORICAL_RELATIONSHIP, rs.getObject("relation_resource_id").toString(), rs.getInt("relation_internal_id")),
                            rs.getInt("adapter_instance_id"), rs.getLong("creation_time")), new HisRelationshipDb.Period(TimeUtils.dateToIsoString(rs.getLong("period_start_time")), rs.getLong("period_end_time") == END_OF_TIME_MILLIS ? null : TimeUtils.dateToIsoString(rs.getLong("period_end_time"))));
        }
    }

    /**
     * Data class with all of the data required to represent a 'has relationship' fields.  Used by the row mappers above
     * to consolidate these fields.
     */
    public class RelationshipRow {
        UUID parentResourceId;
        RelationResourceId relationResourceId;
        HisRelationshipDb.Period period;

        /**
         * With this constructor, parentResourceId stays null.
         */
        public RelationshipRow(RelationResourceId relationResourceId, HisRelationshipDb.Period period){
            this.relationResourceId = relationResourceId;
            this.period = period;
        }

        public RelationshipRow(UUID parentResourceId, RelationResourceId relationResourceId, HisRelationshipDb.Period period){
            this.parentResourceId = parentResourceId;
            this.relationResourceId = relationResourceId;
            this.period = period;
        }

        public UUID getParentResourceId() {
            return parentResourceId;
        }

        public void setParentResourceId(UUID parentResourceId) {
            this.parentResourceId = parentResourceId;
        }

        public RelationResourceId getRelationResourceId() {
            return relationResourceId;
        }

        public void setRelationResourceId(RelationResourceId relationResourceId) {
            this.relationResourceId = relationResourceId;
        }

        public HisRelationshipDb.Period getPeriod() {
            return period;
        }

        public void setPeriod(HisRelationshipDb.Period period) {
            this.period = period;
        }
    }

    /**
     * Immutable value holder, and all of its getters are final.
     */
    private class PropertyRow {

        private final String propertyName;
        private final String propertyType;
        private final String propertyValue;
        private final Date startDate;
        private final Date endDate;

        public PropertyRow(String propertyName, String propertyType, String propertyValue, Date startDate, Date endDate) {

            this.propertyName = propertyName;
            this.propertyType = propertyType;
            this.propertyValue = propertyValue;
            this.startDate = startDate;
            this.endDate = endDate;
        }

        public final String getPropertyName() {
            return propertyName;
        }

        public final String getPropertyType() {
            return propertyType;
        }

        public final String getPropertyValue() {
            return propertyValue;
        }

        public final Date getStartDate() {
            return startDate;
        }

        public final Date getEndDate() {
            return endDate;
        }
    }



	@Override
	public Integer updateIndexRebuildSchedule(String tableName, String indexName,
			long now, long lastRebuildStartTime, long lastRebuildDuration, String lastRebuildStatus) {
		Validate.notNull(tableName);
		Validate.notNull(indexName);
		Validate.notNull(now);

		Map<String,Object> paramMap = new HashMap<String,Object>();
		paramMap.put("table_name", tableName);
		paramMap.put("index_name", indexName);
		paramMap.put("now", now);
		paramMap.put("last_rebuild_start_time", lastRebuildStartTime);
		paramMap.put("last_rebuild_duration", lastRebuildDuration);
		paramMap.put("last_rebuild_status", lastRebuildStatus);

		final String sqlStr = 
				"SELECT sys_scheduled_index_rebuild_update_f(" +
				":table_name, :index_name, " +
				":now, " +
				":last_rebuild_start_time, :last_rebuild_duration, :last_rebuild_status" +
				") AS return_code \n";
		logSqlStatement(sqlStr, paramMap);

		long begin = System.currentTimeMillis(); 
		List<Integer> rows = getNamedParameterJdbcTemplate().query(sqlStr, paramMap, 
				new UpdateIndexRebuildScheduleRowMapper());
		long duration = System.currentTimeMillis() - begin;
		profileLogger.info("QUERYPROFILE: updateIndexRebuildSchedule, execTime: {} ms, sql: {}, sqlParam: {}", 
				duration, sqlStr, paramMap == null ? "null" : paramMap);

		logger.debug("updateIndexRebuildSchedule(): table_name: {}, index_name: {}, now: {}, last_rebuild_start_time: {}, last_rebuild_duration: {}, last_rebuild_status: {}, result: {}",
				tableName, indexName, now, lastRebuildStartTime, lastRebuildDuration, lastRebuildStatus,
				(rows.isEmpty() ? "null" :  (rows.get(0) == null ? "null" : rows.get(0) )));

		return rows.isEmpty() ? null : rows.get(0);
	}

	private class UpdateIndexRebuildScheduleRowMapper implements RowMapper<Integer> {
		@Override
		public Integer mapRow(ResultSet rs, int rowNum) throws SQLException {
			return rs.getInt("return_code");
		}
	}

	@Override
	public List<IndexRebuildRow> getIndexesScheduledForRebuild(long now) {
		Validate.notNull(now);

		Map<String,Object> paramMap = new HashMap<String,Object>();
		String sqlString = "";

		paramMap.put("now", now);
		sqlString = 
				"SELECT table_name, index_name, index_create_ddl, next_rebuild_time \n" +
				"FROM sys_schedule_index_rebuild \n" +
				"WHERE next_rebuild_time <= :now \n" +
				"ORDER BY next_rebuild_time, table_name, index_name; \n";

		long begin = System.currentTimeMillis(); 
		List<IndexRebuildRow> rows = getNamedParameterJdbcTemplate().query(sqlString, new MapSqlParameterSource(paramMap), 
				new IndexRebuildRowMapper());
		long duration = System.currentTimeMillis() - begin;
		profileLogger.info("QUERYPROFILE: getIndexesScheduledForRebuild, execTime: {} ms, sql: {}, paramMap: {}", 
				duration, sqlString, paramMap == null ? "null" : paramMap);

		logger.debug("getIndexesScheduledForRebuild(): now: {}",  now);

		return rows;
	}

	public class IndexRebuildRowMapper implements RowMapper<IndexRebuildRow> {
		@Override
		public IndexRebuildRow mapRow(ResultSet rs, int rowNum) throws SQLException {
			IndexRebuildRow row = new IndexRebuildRow();

			row.setTableName(rs.getString("table_name"));
			row.setIndexName(rs.getString("index_name"));
			row.setIndexCreateDDL(rs.getString("index_create_ddl"));
			row.setNextRebuildTime(rs.getLong("next_rebuild_time"));

			return row;
		}
	}

	public class IndexRebuildRow {
		private String tableName;
		private String indexName;
		private String indexCreateDDL;
		private Long nextRebuildTime;

		public String getTableName() {
			return tableName;
		}
		public void setTableName(String tableName) {
			this.tableName = tableName;
		}
		public String getIndexName() {
			return indexName;
		}
		public void setIndexName(String indexName) {
			this.indexName = indexName;
		}
		public String getIndexCreateDDL() {
			return indexCreateDDL;
		}
		public void setIndexCreateDDL(String indexCreateDDL) {
			this.indexCreateDDL = indexCreateDDL;
		}
		public Long getNextRebuildTime() {
			return nextRebuildTime;
		}
		public void setNextRebuildTime(Long nextRebuildTime) {
			this.nextRebuildTime = nextRebuildTime;
		}
		@Override
		public String toString() {
			return "IndexRebuildRow [tableName=" + tableName + ", indexName="
					+ indexName + ", indexCreateDDL=" + indexCreateDDL
					+ ", nextRebuildTime=" + nextRebuildTime + "]";
		}
	}

	private Boolean getNullableBoolean(ResultSet rs, String colName)
			throws SQLException {
		Object obj = rs.getObject(colName);
		return (obj == null ? null : (obj.getClass() == String.class ? Boolean.valueOf(rs
				.getString(colName)) : (Boolean) rs.getObject(colName)));
	}

	private Double getNullableDouble(ResultSet rs, String colName)
			throws SQLException {
		Object obj = rs.getObject(colName);
		return (obj == null ? null : (obj.getClass() == String.class ? Double.valueOf(rs
				.getString(colName)) : (Double) rs.getObject(colName)));
	}

	private Integer getNullableInteger(ResultSet rs, String colName)
			throws SQLException {
		Object obj = rs.getObject(colName);
		return (obj == null ? null : (obj.getClass() == String.class ? Integer.valueOf(rs
				.getString(colName)) : (Integer) rs.getObject(colName)));
	}

	private Long getNullableLong(ResultSet rs, String colName)
			throws SQLException {
		Object obj = rs.getObject(colName);
		return (obj == null ? null : (obj.getClass() == String.class ? Long.valueOf(rs
				.getString(colName)) : (Long) rs.getObject(colName)));
	}

	private String getNullableString(ResultSet rs, String colName)
			throws SQLException {
		return rs.getString(colName);
	}

	private Object getNullableObject(ResultSet rs, String colName)
			throws SQLException {
		return (rs.getObject(colName));
	}




	// private utilities


	private int execSqlUpdate(String sql, MapSqlParameterSource sqlParam, String logMessage) {
		logSqlStatement(sql, sqlParam.getValues());

		int rows = 0;
		long begin = System.currentTimeMillis(); 
		try {
			rows = getNamedParameterJdbcTemplate().update(sql, sqlParam);

		} catch (DataAccessException ex) {
			logger.error( "execSqlUpdate():{} DataAccessException ex:    {}", logMessage, ex);
			Throwable exThrow = ex.getRootCause();
			if (exThrow != null && exThrow instanceof SQLException) {
				SQLException exRoot = (SQLException) exThrow;
				if (exRoot != null) {
					SQLException exSql = exRoot.getNextException();
					logger.error("execSqlUpdate():{} DataAccessException exSql: {}", logMessage, exSql);
				}
			}
			throw ex;

		} catch (RuntimeException ex) {
			logger.error( "execSqlUpdate():{} RuntimeException: {}", logMessage, ex);
			throw ex;
		}
		long duration = System.currentTimeMillis() - begin;
		profileLogger.info("QUERYPROFILE: {}, execTime: {} ms, sql: {}, sqlParam: {}", 
				logMessage, duration, sql, sqlParam == null ? "null" : sqlParam.getValues());
		logger.debug("{}: inserts: {}, sqlParam: {}", logMessage, rows, sqlParam.getValues());
		return rows;
	}

	private int execSqlBatchUpdate(String sql, List<MapSqlParameterSource> sqlParamList, String logMessage) {
		int[] rowsAry = null;
		int rows = 0;
		long begin = System.currentTimeMillis(); 
		logSqlStatement(sql, null);
		if (hasElements(sqlParamList)) {
			try {
				rowsAry = getNamedParameterJdbcTemplate().batchUpdate(sql, 
						sqlParamList.toArray(new MapSqlParameterSource[sqlParamList.size()]));
			} catch (DataAccessException ex) {
				logger.error( "execSqlBatchUpdate():{} DataAccessException ex:    {}", logMessage, ex);
				Throwable exThrow = ex.getRootCause();
				if (exThrow != null && exThrow instanceof SQLException) {
					SQLException exRoot = (SQLException) exThrow;
					if (exRoot != null) {
						SQLException exSql = exRoot.getNextException();
						logger.error("execSqlBatchUpdate():{} DataAccessException exSql: {}", logMessage, exSql);
					}
				}
				throw ex;

			} catch (RuntimeException ex) {
				logger.error( "execSqlBatchUpdate():{} RuntimeException: {}", logMessage, ex);
				throw ex;
			}
		}
		long duration = System.currentTimeMillis() - begin;
		if (rowsAry != null) {
			for(int i : rowsAry) {
				rows += i;
			}
		}
		profileLogger.info("QUERYPROFILE: {}, execTime: {} ms, sql: {}, sqlParamList(0): {}", 
				logMessage, duration, sql, 
				(hasElements(sqlParamList) ? sqlParamList.get(0).getValues() : "null"));
		logger.debug("{}: inserts: {}, sqlParamList(0): {}", logMessage, rows, 
				(hasElements(sqlParamList) ? sqlParamList.get(0).getValues() : "null"));
		return rows;
	}


	private List<MapSqlParameterSource> buildSqlParmsPropInsert(List<MapSqlParameterSource> sqlParamList, 
																UUID resourceId, Long periodStartTime, 
																String propertyCategory, String propertyType, 
																String propertyInstanceName, Object propertyInstanceValue) {
		Validate.notNull(resourceId, "Parameter 'resourceId' cannot be null.");
		Validate.notNull(periodStartTime, "Parameter 'periodStartTime' cannot be null.");
		Validate.notNull(propertyCategory, "Parameter 'propertyCategory' cannot be null.");
		Validate.notNull(propertyType, "Parameter 'propertyType' cannot be null.");
		Validate.notNull(propertyInstanceName, "Parameter 'propertyInstanceName' cannot be null.");

		// Skip, when RESOURCE_ELEMENT with null value
		if (propertyInstanceValue == null && "RESOURCE_ELEMENT".equals(propertyCategory)) {
			return sqlParamList;
		}

		// Strip NUL characters from the value
		if (propertyInstanceValue != null && propertyInstanceValue.toString().contains("\u0000")) {
			propertyInstanceValue = propertyInstanceValue.toString().replace("\u0000", "");
			logger.info("Scrubbed \\u0000 from value - resource:{}, property:{}, startTime:{}, scrubbedValue:{}", 
					resourceId, propertyInstanceName, periodStartTime, propertyInstanceValue);
		}

		sqlParamList.add(new MapSqlParameterSource()
					.addValue("resource_id", resourceId)
					.addValue("period_start_time", periodStartTime)	
					.addValue("period_end_time", END_OF_TIME_MILLIS)
					.addValue("property_category", propertyCategory)
					.addValue("property_type", propertyType)	
					.addValue("property_instance_name", propertyInstanceName)
					.addValue("property_value_string", propertyInstanceValue) 
					); 

		return sqlParamList;
	}

	private int[] toIntArray(Collection<Integer> intObjects) {
		Integer[] intObjArray = intObjects.toArray(new Integer[intObjects.size()]);
		int[] intArray = new int[intObjArray.length];
		for (int i = 0;i < intObjArray.length;i++) {
			intArray[i] = intObjArray[i];
		}
		return intArray;
	}

	private long[] toLongArray(Collection<Long> longObjects) {
		Long[] longObjArray = longObjects.toArray(new Long[longObjects.size()]);
		long[] longArray = new long[longObjArray.length];
		for (int i = 0;i < longObjArray.length;i++) {
			longArray[i] = longObjArray[i];
		}
		return longArray;
	}


	private boolean hasElements(Collection<?> coll) {
		return (coll == null ? false : coll.size() > 0);
	}

	public void execStatement(String sql) {
		logSqlStatement(sql, null);
		long begin = System.currentTimeMillis(); 
		try {
			getJdbcTemplate().execute(sql);

		} catch (Exception e) {
			logger.error("Error executing SQL stmt: " + sql);
			throw e;
		}
		long duration = System.currentTimeMillis() - begin;
		profileLogger.info("QUERYPROFILE: {}, execTime: {} ms, sql: {}", "execStatement", duration, sql);
	}

	private void logSqlStatement(String sql, Map<String,Object> paramMap) {
		// Intentionally a no-op.
	}
	
	/**
	 * Logs the inner SQL statement of the supplied {@link PreparedStatement}.
	 */
	public void logInnerSqlStatement(PreparedStatement ps, Logger logger) {
		logger.debug("\n" + ps.toString());
	}
	
	private PreparedStatement getPreparedStatement(String sql, Map<String,Object> paramMap) {
		ParsedSql parsedSql = NamedParameterUtils.parseSqlStatement(sql);
		SqlParameterSource paramSource = new MapSqlParameterSource(paramMap);
		String sqlToUse = NamedParameterUtils.substituteNamedParameters(parsedSql, paramSource);
		Object[] params = NamedParameterUtils.buildValueArray(parsedSql, paramSource, null);
		List<SqlParameter> declaredParameters = NamedParameterUtils.buildSqlParameterList(parsedSql, paramSource);
		PreparedStatementCreatorFactory pscf = new PreparedStatementCreatorFactory(sqlToUse, declaredParameters);
		PreparedStatementCreator psc = pscf.newPreparedStatementCreator(params);
		PreparedStatement ps = null;

		try {
			ps = psc.createPreparedStatement(getConnection());
		} catch (Exception e) {
			logger.debug("Unable to create prepared statement.", e);
		}
		return ps;
	}

	public void setTraceQuery(boolean traceQuery) {
		this.traceQuery = traceQuery;
	}

	private void logTargetedErrorMessages(Throwable t) {
		while (t != null) {
			if (t instanceof SQLException) {
				SQLException sqlException = (SQLException)t;
				logger.error(t.getClass().getCanonicalName() + ": " + sqlException.getMessage());
				t = sqlException.getNextException() == null ? t.getCause() : sqlException.getNextException();
			} else if (t.getCause() == null) {
				logger.error(t.getClass().getCanonicalName() + ": " + t.getMessage());
				t = null;
			} else {
				t = t.getCause();
			}
		}
	}
}
