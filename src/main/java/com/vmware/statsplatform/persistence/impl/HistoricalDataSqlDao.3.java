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
import java.util.Set;
import java.util.UUID;
import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcDaoSupport;

public class HistoricalDataSqlDao extends NamedParameterJdbcDaoSupport implements IHistoricalDataSqlDao {

	private static final Logger logger = LoggerFactory.getLogger(HistoricalDataSqlDao.class);
	private static final Logger profileLogger = LoggerFactory.getLogger("QueryProfiler");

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
			row.setPeriod_end_time(rs.getLong("period_end_time") == 9999999999999L ?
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

	private class HistResourceDocumentIdWithVersionRowMapper implements RowMapper<XDBDocumentID> {
		@Override
		public XDBDocumentID mapRow(ResultSet rs, int rowNum) throws SQLException {
			XDBDocumentID docId = new XDBDocumentID(ObjectType.HISTORICAL_RESOURCE,
					rs.getObject("resource_id").toString(),
					rs.getInt("internal_id"));
			docId.setVersionId(rs.getString("period_start_time"));
			return docId;
		}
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
}
