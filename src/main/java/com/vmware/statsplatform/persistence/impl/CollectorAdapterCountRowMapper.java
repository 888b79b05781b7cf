/*
 * Maps one JDBC result row to a CollectorAdapterCountRow, reading collector_internal_id and
 * adapter_count as ints.
 */
package com.vmware.statsplatform.persistence.impl;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

public class CollectorAdapterCountRowMapper implements RowMapper<CollectorSqlData.CollectorAdapterCountRow> {

    private static String SQL_COLUMN_COLLECTOR_INTERNAL_ID = "collector_internal_id";
    private static String SQL_COLUMN_ADAPTER_COUNT = "adapter_count";
    
    @Override
    public CollectorSqlData.CollectorAdapterCountRow mapRow(ResultSet rs, int rowNum)
            throws SQLException {

        int collectorInternalId = rs.getInt(SQL_COLUMN_COLLECTOR_INTERNAL_ID);
        // getInt yields 0 when the column is SQL NULL.
        int adapterCount = rs.getInt(SQL_COLUMN_ADAPTER_COUNT);
        return new CollectorSqlData.CollectorAdapterCountRow(collectorInternalId, adapterCount);
         
    }

}
