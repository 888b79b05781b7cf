/*
 * Extends the alert note row mapping with a user name read from the "name" column. It therefore
 * suits only queries whose result set includes a name column alongside the note columns that the
 * parent mapper reads.
 */
package com.vmware.statsplatform.persistence.impl;

import com.vmware.statsplatform.persistence.alertnote.AlertNoteDataSqlImpl;

import java.sql.ResultSet;
import java.sql.SQLException;

public class AlertNoteAndUserRowMapper  extends AlertNoteRowMapper {
	public static String SQL_COLUMN_USER_NAME="name";
	@Override
	public AlertNoteDataSqlImpl mapRow(ResultSet rs, int rowNum)
			throws SQLException {
		AlertNoteDataSqlImpl alertNote = super.mapRow(rs, rowNum);
		alertNote.setUser_name(rs.getString(SQL_COLUMN_USER_NAME));
		return alertNote;
	}

}
