/*
 * Turns one maintenance-schedule result row into a MaintenanceScheduleSqlData by reading each
 * column by name and passing the values to its constructor.
 */
package com.vmware.statsplatform.persistence.impl;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

public class MaintenanceScheduleRowMapper implements RowMapper<MaintenanceScheduleSqlData> {

	 private static final String SQL_COLUMN_ID="maintenance_schedule_id";
	 private static final String SQL_COLUMN_KEY="maintenance_schedule_key";
	 private static final String SQL_COLUMN_START_TIME="start_time";
	 private static final String SQL_COLUMN_END_TIME="end_time";
	 private static final String SQL_COLUMN_DATE_FROM="date_from";
	 private static final String SQL_COLUMN_DATE_TO="date_to";
	 private static final String SQL_COLUMN_CYCLE_COUNT="cycle_count";
	 private static final String SQL_COLUMN_TYPE_INFO="schedule_type_info";
	 private static final String SQL_COLUMN_TIME_ZONE="schedule_time_zone";
         private static final String SQL_COLUMN_IS_BROWSER_TIME_ZONE="schedule_is_browser_time_zone";


	@Override
	public MaintenanceScheduleSqlData mapRow(ResultSet rs, int rowNum) throws SQLException {
	    // The id is read as a plain Object and passed on unchanged, so its type is whatever the
	    // JDBC driver returns for that column.
	    Object id = rs.getObject(SQL_COLUMN_ID);
	    String key = rs.getString(SQL_COLUMN_KEY);
	    // JDBC getLong, getInt and getBoolean return 0 or false for SQL NULL, so here a null time,
	    // date, cycle count or flag cannot be told apart from zero or false.
	    long startTime = rs.getLong(SQL_COLUMN_START_TIME);
	    long endTime = rs.getLong(SQL_COLUMN_END_TIME);
	    String typeInfo = rs.getString(SQL_COLUMN_TYPE_INFO);
	    long dateFrom = rs.getLong(SQL_COLUMN_DATE_FROM);
	    long dateTo = rs.getLong(SQL_COLUMN_DATE_TO);
	    String timeZone = rs.getString(SQL_COLUMN_TIME_ZONE);
            boolean isBrowserTimeZone = rs.getBoolean(SQL_COLUMN_IS_BROWSER_TIME_ZONE);
	    int cyclecount =  rs.getInt(SQL_COLUMN_CYCLE_COUNT);

	    // The constructor order differs from the read order: cyclecount comes before timeZone and
	    // isBrowserTimeZone.
	    MaintenanceScheduleSqlData maintenanceSchedule = new MaintenanceScheduleSqlData(id,key,startTime,endTime,typeInfo,dateFrom,dateTo,cyclecount,timeZone,isBrowserTimeZone);

	    return maintenanceSchedule;
	}

}
