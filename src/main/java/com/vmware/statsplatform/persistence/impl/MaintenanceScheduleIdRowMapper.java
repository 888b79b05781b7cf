/*
 * Maps each row to its maintenance_schedule_id column as a string, and returns null when that
 * column is SQL NULL.
 */
package com.vmware.statsplatform.persistence.impl;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

public class MaintenanceScheduleIdRowMapper implements RowMapper<String> {

  @Override
  public String mapRow(ResultSet rs, int rowNum) throws SQLException {
    Object uuidObj = rs.getObject("maintenance_schedule_id");

    if (uuidObj == null) {
      return null;
    }
    return uuidObj.toString();
  }
}
