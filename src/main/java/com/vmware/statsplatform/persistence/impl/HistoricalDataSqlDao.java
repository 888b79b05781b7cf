package com.vmware.statsplatform.persistence.impl;

import com.vmware.statsplatform.persistence.XdbVersionDescription;
import com.vmware.statsplatform.persistence.his.HisLifetimeDb;
import com.vmware.statsplatform.persistence.his.HistResourceDataSqlImpl;
import com.vmware.statsplatform.persistence.his.IHistoricalDataSqlDao;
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
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcDaoSupport;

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

}
