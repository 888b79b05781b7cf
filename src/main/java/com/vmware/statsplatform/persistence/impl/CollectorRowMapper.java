/*
 * Maps one JDBC result row to a CollectorSqlData.CollectorRow, reading all eight collector
 * columns, including rebalancing state and the rebalance flag.
 */
package com.vmware.statsplatform.persistence.impl;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

public class CollectorRowMapper implements RowMapper<CollectorSqlData.CollectorRow> {
    private static String SQL_COLUMN_ID = "collector_id";
    private static String SQL_COLUMN_INTERNAL_ID = "internal_id";
    private static String SQL_COLUMN_NAME = "collector_name";
    private static String SQL_COLUMN_INSTANCE_ID = "instance_id";
    private static String SQL_COLUMN_TYPE = "collector_type";
    private static String SQL_COLUMN_MARKED_FOR_DELETE = "marked_for_delete";
    private static String SQL_COLUMN_REBALANCING_STATE = "rebalancing_state";
    private static String SQL_COLUMN_NEED_REBALANCE = "need_rebalance";

    @Override
    public CollectorSqlData.CollectorRow mapRow(ResultSet rs, int rowNum) throws SQLException {
        // The id is passed as the raw driver object; the internal id is read with getInt, so NULL
        // becomes 0.
        Object uuidObj = rs.getObject(SQL_COLUMN_ID);
        int internalId = rs.getInt(SQL_COLUMN_INTERNAL_ID);
        String name = rs.getString(SQL_COLUMN_NAME);
        String instanceId = rs.getString(SQL_COLUMN_INSTANCE_ID);
        String type = rs.getString(SQL_COLUMN_TYPE);
        // Both boolean columns read as false when NULL.
        boolean markedForDelete = rs.getBoolean(SQL_COLUMN_MARKED_FOR_DELETE);
        // The rebalancing state is passed on as its stored string, null when the column is NULL.
        String rebalancingState = rs.getString(SQL_COLUMN_REBALANCING_STATE);
        boolean needRebalance = rs.getBoolean(SQL_COLUMN_NEED_REBALANCE);
        return new CollectorSqlData.CollectorRow(uuidObj, internalId, name, instanceId, type, markedForDelete, rebalancingState, needRebalance);
    }

}
