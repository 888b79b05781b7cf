package com.vmware.statsplatform.persistence.impl;
import com.vmware.statsplatform.persistence.his.HisRelationshipDb;
import com.vmware.statsplatform.persistence.his.IHistoricalDataSqlDao;
import com.vmware.statsplatform.persistence.resource.RelationResourceId;
import com.vmware.statsplatform.persistence.util.TimeUtils;
import com.vmware.vcops.platform.common.ObjectType;
import com.vmware.vcops.platform.common.XDBDocumentID;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcDaoSupport;

/**
 * Each query method logs the SQL, times only the database call, and writes the elapsed
 * milliseconds with the SQL and parameters to the QueryProfiler logger.
 */
public class HistoricalDataSqlDao extends NamedParameterJdbcDaoSupport implements IHistoricalDataSqlDao {
    private static final Logger logger = LoggerFactory.getLogger(HistoricalDataSqlDao.class);
    private static final Logger profileLogger = LoggerFactory.getLogger("QueryProfiler");

    private class HistResourceDocumentIdRowMapper implements RowMapper<XDBDocumentID> {
        @Override
        public XDBDocumentID mapRow(ResultSet rs, int rowNum) throws SQLException {
            // A SQL NULL internal_id becomes 0 because getInt returns 0 for NULL, while a NULL
            // resource_id throws a NullPointerException on toString.
            XDBDocumentID docId = new XDBDocumentID(ObjectType.HISTORICAL_RESOURCE, rs.getObject("resource_id").toString(),Integer.valueOf(rs.getInt("internal_id")));
            return docId;
        }
    }

    public class RelationshipRowMapper implements RowMapper<RelationshipRow> {
        @Override
        public RelationshipRow mapRow(ResultSet rs, int rowNum) throws SQLException {
            // A period_end_time equal to 9999999999999 is returned as a null period end; any other
            // value is converted to an ISO string.
            return new RelationshipRow(new RelationResourceId(rs.getString("relation_type"), null, new XDBDocumentID(ObjectType.RESOURCE, rs.getObject("relation_resource_id").toString(), Integer.valueOf(rs.getInt("relation_internal_id"))), Integer.valueOf(rs.getInt("adapter_instance_id")), rs.getLong("creation_time")),
                                    new HisRelationshipDb.Period(TimeUtils.dateToIsoString(rs.getLong("period_start_time")),
                                                rs.getLong("period_end_time") == 9999999999999L ? null : TimeUtils.dateToIsoString(rs.getLong("period_end_time"))));
        }
    }

    /**
     * Same columns as the parent mapper plus the owning resource_id, and the related id is typed
     * HISTORICAL_RELATIONSHIP rather than RESOURCE.
     */
    public class RelationshipWithParentUuidRowMapper extends RelationshipRowMapper {
        @Override
        public RelationshipRow mapRow(ResultSet rs, int rowNum) throws SQLException {
            // The cast requires the driver to return resource_id as a java.util.UUID; any other
            // type throws a ClassCastException.
            return new RelationshipRow((UUID) rs.getObject("resource_id"), new RelationResourceId(rs.getString("relation_type"), null, new XDBDocumentID(ObjectType.HISTORICAL_RELATIONSHIP, rs.getObject("relation_resource_id").toString(), Integer.valueOf(rs.getInt("relation_internal_id"))), Integer.valueOf(rs.getInt("adapter_instance_id")), rs.getLong("creation_time")),
                new HisRelationshipDb.Period(TimeUtils.dateToIsoString(rs.getLong("period_start_time")),
                        rs.getLong("period_end_time") == 9999999999999L ? null : TimeUtils.dateToIsoString(rs.getLong("period_end_time"))));
        }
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
            String row = rs.getString("property_instance_id_array");
            return row;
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
        "creation_time as period_start_time, \n" + 9999999999999L + " as period_end_time, \n" +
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
}
