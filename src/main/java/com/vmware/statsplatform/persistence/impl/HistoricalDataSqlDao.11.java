package com.vmware.statsplatform.persistence.impl;
import com.vmware.statsplatform.persistence.his.IHistoricalDataSqlDao;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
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

public class HistoricalDataSqlDao extends NamedParameterJdbcDaoSupport implements IHistoricalDataSqlDao {

	private static final Logger logger = LoggerFactory.getLogger(HistoricalDataSqlDao.class);
	private static final Logger profileLogger = LoggerFactory.getLogger("QueryProfiler");

	// Turned off by default.
	private boolean traceQuery = false;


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
			Integer row = rs.getInt("return_code");
			return row;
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
					.addValue("period_end_time", 9999999999999L)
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
		profileLogger.info("QUERYPROFILE: {}, execTime: {} ms, sql: {}", duration, sql);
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
