/*
 * Maps a row's internal_id column to an Integer.
 */
package com.vmware.statsplatform.persistence.impl;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

public class ResourceInternalIdRowMapper implements RowMapper<Integer> {

  @Override
  public Integer mapRow(ResultSet rs, int rowNum) throws SQLException {
    // getInt returns 0 for SQL NULL, so a missing id comes back as 0, not null.
    return rs.getInt("internal_id");
  }

}
