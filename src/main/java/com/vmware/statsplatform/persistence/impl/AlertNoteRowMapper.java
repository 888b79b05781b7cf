/*
 * Turns one row of the alert_note table into an AlertNoteDataSqlImpl for Spring's JdbcTemplate,
 * reading each column by the name held in the public constants. The DAO's fetch queries select
 * alert_note.* or *, so every column read here comes back in their results.
 */
package com.vmware.statsplatform.persistence.impl;

import com.vmware.statsplatform.persistence.alertnote.AlertNoteDataSqlImpl;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.RowMapper;

public class AlertNoteRowMapper implements RowMapper<AlertNoteDataSqlImpl> {
   private static Logger logger = LoggerFactory.getLogger(AlertNoteRowMapper.class);

   public static String SQL_COLUMN_ALERT_NOTE_ID = "alert_note_id";
   public static String SQL_COLUMN_RESOURCE_ID = "resource_id";
   public static String SQL_COLUMN_ALERT_ID = "alert_id";
   public static String SQL_COLUMN_CREATION_TIME_UTC = "creation_time_utc";
   public static String SQL_COLUMN_ALERT_NOTE_TYPE = "alert_note_type";
   public static String SQL_COLUMN_USER_ID = "user_id";
   public static String SQL_COLUMN_NOTE = "note";

   @Override
   public AlertNoteDataSqlImpl mapRow(ResultSet rs, int rowNum) throws SQLException {

      AlertNoteDataSqlImpl alertNote = new AlertNoteDataSqlImpl();
      // The three id columns are read as objects and turned into strings with toString, so each
      // must be non-null in the row; resource id, creation time and type use primitive getters,
      // which give 0 for an SQL NULL.
      Object uuidObj = rs.getObject(SQL_COLUMN_ALERT_NOTE_ID);
      alertNote.setAlert_note_id(uuidObj.toString());
      alertNote.setResource_id(rs.getInt(SQL_COLUMN_RESOURCE_ID));
      uuidObj = rs.getObject(SQL_COLUMN_ALERT_ID);
      alertNote.setAlert_id(uuidObj.toString());
      alertNote.setCreation_time(rs.getLong(SQL_COLUMN_CREATION_TIME_UTC));
      alertNote.setAlert_note_type(rs.getShort(SQL_COLUMN_ALERT_NOTE_TYPE));
      uuidObj = rs.getObject(SQL_COLUMN_USER_ID);
      alertNote.setUser_id(uuidObj.toString());
      alertNote.setNote(rs.getString(SQL_COLUMN_NOTE));
      return alertNote;
   }
}
