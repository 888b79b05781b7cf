/*
 * Maps maintenance schedules to and from the maintenance_schedule table through the Spring JDBC
 * templates inherited from BasicSqlDao. insert and update bind the same ten named parameters from
 * a MaintenanceScheduleSqlData. delete removes rows by id in one statement. query builds a SELECT
 * with optional id and case-insensitive key filters and maps rows with
 * MaintenanceScheduleRowMapper. Calls that reach the database and finish normally record their
 * elapsed wall-clock milliseconds under a fixed label, but only if a statistics collector has been
 * set.
 */
package com.vmware.statsplatform.persistence.impl;

import com.vmware.statsplatform.persistence.exception.DBNotFound;
import com.vmware.statsplatform.persistence.monitoring.ISqlStatistics;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.dao.EmptyResultDataAccessException;

public class MaintenanceScheduleSqlDao extends BasicSqlDao {

	/**
	 * Optional and shared by every call on this instance; while it is null no timings are
	 * recorded.
	 */
	private ISqlStatistics statsCollector = null;

	public MaintenanceScheduleSqlDao() {
		super();
	}

	public void setStatsCollector(ISqlStatistics statsCollector) {
		this.statsCollector = statsCollector;
	}

	private static final String INSERT_SQL = 
		"INSERT INTO maintenance_schedule " + 
		" (maintenance_schedule_id, maintenance_schedule_key, start_time, end_time, date_from, date_to, cycle_count, schedule_type_info, schedule_time_zone, schedule_is_browser_time_zone) " +
		" VALUES (:id, :key, :st, :et, :df, :dt, :cc, :ti, :tz, :ibtz)";
	
	private static final String UPDATE_SQL = 
		"UPDATE maintenance_schedule SET " +
		" maintenance_schedule_key=:key, start_time=:st, end_time=:et, date_from=:df, date_to=:dt," +
		" cycle_count=:cc, schedule_type_info=:ti, schedule_time_zone=:tz, schedule_is_browser_time_zone=:ibtz " +
		" WHERE maintenance_schedule_id = :id";
	
	private static final String DELETE_SQL = 
		"DELETE FROM maintenance_schedule WHERE maintenance_schedule_id IN (:ids)";
	
	private static final String QUERY_SQL = "SELECT * FROM maintenance_schedule ";
	
	/**
	 * A null argument returns null without touching the database. A non-empty id already on the
	 * data is kept, otherwise a random UUID is used, and the id actually written is returned. A
	 * malformed id string makes UUID.fromString throw IllegalArgumentException before any SQL
	 * runs.
	 */
	UUID insert(MaintenanceScheduleSqlData ms) {
		if(ms == null) {
			return null;
		}
		long begin = System.currentTimeMillis();
		
		UUID id = UUID.randomUUID();
		if(ms.getId() != null && !ms.getId().isEmpty()) {
			id = UUID.fromString(ms.getId());
		}
		
		Map<String, Object> queryArgs = new HashMap<String, Object>(5);
		queryArgs.put("id", converter.convert(id));
		queryArgs.put("key", ms.getKey());
		queryArgs.put("st", ms.getStartTime());
		queryArgs.put("et", ms.getEndTime());
		queryArgs.put("ti", ms.getTypeInfo());
		queryArgs.put("df", ms.getDateFrom());
		queryArgs.put("dt", ms.getDateTo());
		queryArgs.put("cc", ms.getCycleCount());
		queryArgs.put("tz", ms.getTimeZone());
		queryArgs.put("ibtz", ms.isBrowserTimeZone());
		
		getNamedParameterJdbcTemplate().update(INSERT_SQL, queryArgs);
		
		if(statsCollector != null) {
			long duration = System.currentTimeMillis() - begin;
			statsCollector.addTransactionDuration(duration, "InsertMaintenanceSchedule");
		}
		return id;
	}
	
	/**
	 * Requires an id, and with a null argument or null id it silently does nothing. If no row has
	 * that id, DBNotFound is thrown and no timing is recorded.
	 */
	void update(MaintenanceScheduleSqlData ms) {
		if(ms == null || ms.getId() == null) {
			return;
		}
		long begin = System.currentTimeMillis();
		
		Map<String, Object> queryArgs = new HashMap<String, Object>(5);
		queryArgs.put("id", converter.convert(ms.getId()));
		queryArgs.put("key", ms.getKey());
		queryArgs.put("st", ms.getStartTime());
		queryArgs.put("et", ms.getEndTime());
		queryArgs.put("ti", ms.getTypeInfo());
		queryArgs.put("df", ms.getDateFrom());
		queryArgs.put("dt", ms.getDateTo());
		queryArgs.put("cc", ms.getCycleCount());
		queryArgs.put("tz", ms.getTimeZone());
		queryArgs.put("ibtz", ms.isBrowserTimeZone());
		
		int rowsAffected = getNamedParameterJdbcTemplate().update(UPDATE_SQL, queryArgs);
		if(rowsAffected == 0) {
			throw new DBNotFound("Maintenance schedule not found, id: " + ms.getId());
		}
		
		if(statsCollector != null) {
			long duration = System.currentTimeMillis() - begin;
			statsCollector.addTransactionDuration(duration, "UpdateMaintenanceSchedule");
		}
	}
	
	void delete(List<UUID> ids) {
		// The start time is taken before the empty check, but an empty or null list returns
		// without recording a duration.
		long begin = System.currentTimeMillis();
		if(ids == null || ids.isEmpty()) {
			return;
		}
		
		// All ids go into a single IN list, so one statement removes every matching row; ids with
		// no row are ignored.
		getNamedParameterJdbcTemplate().update(DELETE_SQL, Collections.singletonMap("ids", converter.convertToUUIDList(ids)));
		if(statsCollector != null) {
			long duration = System.currentTimeMillis() - begin;
			statsCollector.addTransactionDuration(duration, "DeleteMaintenanceSchedule");
		}
	}
	
	/**
	 * Either filter is skipped when its collection is null or empty, and with both skipped every
	 * row is returned. For example, ids {a} and names {"Nightly"} give "... WHERE
	 * maintenance_schedule_id IN (:ids)  AND  lower(maintenance_schedule_key) IN (:names)" with
	 * names bound as ["nightly"].
	 */
	List<MaintenanceScheduleSqlData> query(Collection<UUID> ids, Collection<String> names) {
		long begin = System.currentTimeMillis();
		StringBuilder sql = new StringBuilder(MaintenanceScheduleSqlDao.QUERY_SQL);
		Map<String, Object> args = new HashMap<String, Object>();
		
		boolean hasWhereClause = false;
		
		if(ids != null && !ids.isEmpty()) {
				sql.append("WHERE maintenance_schedule_id IN (:ids) ");
				args.put("ids", converter.convertToUUIDList(new ArrayList<UUID>(ids)));
				hasWhereClause = true;
		}
		
	   if(names != null && !names.isEmpty()) {
		   if(hasWhereClause) {
			   sql.append(" AND ");
		   }else {
			   sql.append(" WHERE ");
		   }
		   
		   sql.append(" lower(maintenance_schedule_key) IN (:names) ");
		   // The key column is compared through lower(), so the supplied names are lowercased too,
		   // making the match case-insensitive.
		   args.put("names", toLowerCase(names));
		   hasWhereClause = true;
		}
		
		List<MaintenanceScheduleSqlData> rows = null;
		
		try{
			// Without a WHERE clause there are no parameters to bind, so the plain JdbcTemplate
			// runs the bare SELECT.
			if(hasWhereClause) {
				rows = getNamedParameterJdbcTemplate().query(sql.toString(), args, new MaintenanceScheduleRowMapper());
			} else {
				rows = getJdbcTemplate().query(sql.toString(), new MaintenanceScheduleRowMapper());
			}
		}catch(EmptyResultDataAccessException e) {
			// no rows found; an empty list is returned below
		}
		
		if(statsCollector != null) {
			long duration = System.currentTimeMillis() - begin;
			statsCollector.addTransactionDuration(duration, "QueryMaintenanceSchedule");
		}
		
		// Callers never receive null; no match yields an immutable empty list.
		if(rows == null || rows.isEmpty()) {
			return Collections.emptyList();
		}else {
			return rows;
		}
	}
	
	/**
	 * Null entries are dropped, and lowercasing uses the JVM default locale.
	 */
	private List<String> toLowerCase(Collection<String> source) {
		if(source == null || source.isEmpty()) {
			return Collections.emptyList();
		}
		List<String> results = new ArrayList<String>(source.size());
		for(String s : source) {
			if(s == null) continue;
			results.add(s.toLowerCase());
		}
		return results;
	}
}
