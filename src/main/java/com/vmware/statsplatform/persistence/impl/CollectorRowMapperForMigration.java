/*
 * Maps one JDBC result row to a CollectorSqlData.CollectorRow without reading the
 * rebalancing_state or need_rebalance columns, so queries using it need not select them.
 */
package com.vmware.statsplatform.persistence.impl;

import com.vmware.statsplatform.persistence.resource.RebalancingState;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

public class CollectorRowMapperForMigration implements RowMapper<CollectorSqlData.CollectorRow> {
   private static String SQL_COLUMN_ID = "collector_id";
   private static String SQL_COLUMN_INTERNAL_ID = "internal_id";
   private static String SQL_COLUMN_NAME = "collector_name";
   private static String SQL_COLUMN_INSTANCE_ID = "instance_id";
   private static String SQL_COLUMN_TYPE = "collector_type";
   private static String SQL_COLUMN_MARKED_FOR_DELETE = "marked_for_delete";

   @Override
   public CollectorSqlData.CollectorRow mapRow(ResultSet rs, int rowNum) throws SQLException {
      Object uuidObj = rs.getObject(SQL_COLUMN_ID);
      int internalId = rs.getInt(SQL_COLUMN_INTERNAL_ID);
      String name = rs.getString(SQL_COLUMN_NAME);
      String instanceId = rs.getString(SQL_COLUMN_INSTANCE_ID);
      String type = rs.getString(SQL_COLUMN_TYPE);
      boolean markedForDelete = rs.getBoolean(SQL_COLUMN_MARKED_FOR_DELETE);
      // Every collector read this way gets RebalancingState.NONE by name and needRebalance false,
      // whatever the table holds.
      return new CollectorSqlData.CollectorRow(uuidObj, internalId, name, instanceId, type, markedForDelete, RebalancingState.NONE.name(), false);
   }

}
