/*
 * Maps each row to the alert note id alone, read as a generic object under AlertNoteRowMapper's
 * column name and converted with toString; a NULL id throws NullPointerException.
 */
package com.vmware.statsplatform.persistence.impl;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.RowMapper;

public class AlertNoteIdRowMapper implements RowMapper<String> {
	private static Logger logger = LoggerFactory.getLogger(AlertNoteIdRowMapper.class);
	
	@Override
	public String mapRow(ResultSet rs, int rowNum) throws SQLException {
		Object uuidObj = rs.getObject(AlertNoteRowMapper.SQL_COLUMN_ALERT_NOTE_ID);
		return uuidObj.toString();
	}
}
