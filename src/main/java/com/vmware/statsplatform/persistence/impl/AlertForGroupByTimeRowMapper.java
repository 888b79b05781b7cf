/*
 * Maps a row to an AlertDataForGroupByTime that holds only criticality and start time, looking up
 * the columns by the names AlertRowMapper defines; a NULL in either column reads as 0.
 */
package com.vmware.statsplatform.persistence.impl;

import com.vmware.statsplatform.persistence.alert.AlertDataForGroupByTime;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

public class AlertForGroupByTimeRowMapper implements RowMapper<AlertDataForGroupByTime> {
	@Override
	public AlertDataForGroupByTime mapRow(ResultSet rs, int rowNum)
			throws SQLException {
		AlertDataForGroupByTime alert =new AlertDataForGroupByTime();
		alert.setCriticality(rs.getShort(AlertRowMapper.SQL_COLUMN_CRITICALITY));
		alert.setStart_time_utc(rs.getLong(AlertRowMapper.SQL_COLUMN_START_TIME));
		
		return alert;
	}
}
