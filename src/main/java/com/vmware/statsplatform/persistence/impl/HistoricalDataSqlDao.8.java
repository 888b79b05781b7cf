package com.vmware.statsplatform.persistence.impl;
import com.vmware.statsplatform.persistence.his.IHistoricalDataSqlDao;
import com.vmware.statsplatform.persistence.resource.ResourceProperty;
import com.vmware.statsplatform.persistence.resource.ResourcePropertyType;

import java.sql.ResultSet;
import java.sql.SQLException;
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
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcDaoSupport;

/**
 * All statements rely on PostgreSQL features: array parameters matched with ANY, ~* regex
 * matching, ctid and array_agg.
 */
public class HistoricalDataSqlDao extends NamedParameterJdbcDaoSupport implements IHistoricalDataSqlDao {

	private static final Logger logger = LoggerFactory.getLogger(HistoricalDataSqlDao.class);
	private static final Logger profileLogger = LoggerFactory.getLogger("QueryProfiler");
	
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
					(rs.getLong("period_end_time") == 9999999999999L) ? null : new Date(rs.getLong("period_end_time")));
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
					(rs.getLong("period_end_time") == 9999999999999L) ? null : new Date(rs.getLong("period_end_time")));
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

}
