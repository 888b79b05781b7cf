/*
 * Maps a row's resource_id column to its string form, whatever object type the driver returns for
 * it.
 */
package com.vmware.statsplatform.persistence.impl;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

public class ResourceIdRowMapper implements RowMapper<String> {

   @Override 
   public String mapRow(ResultSet rs, int rowNum) throws SQLException {
      Object uuidObj = rs.getObject("resource_id");
      // SQL NULL gives a null result instead of the text "null".
      if (uuidObj == null) {
         return null;
      }
      return uuidObj.toString();
   }

}
