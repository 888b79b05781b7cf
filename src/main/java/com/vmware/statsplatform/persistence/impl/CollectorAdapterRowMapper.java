/*
 * Maps one JDBC result row to a CollectorAdapterRow from collector_id, adapter_id and
 * adapter_internal_id.
 */
package com.vmware.statsplatform.persistence.impl;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

public class CollectorAdapterRowMapper implements RowMapper<CollectorSqlData.CollectorAdapterRow> {

    private static String SQL_COLUMN_COLLECTOR_ID = "collector_id";
    private static String SQL_COLUMN_ADAPTER_ID = "adapter_id";
    private static String SQL_COLUMN_ADAPTER_INTERNAL_ID = "adapter_internal_id";
    
    @Override
    public CollectorSqlData.CollectorAdapterRow mapRow(ResultSet rs, int rowNum)
            throws SQLException {

        // The two ids are read with getObject and passed on in whatever type the driver returns;
        // the internal id is read as an int, so NULL becomes 0.
        Object collectorId = rs.getObject(SQL_COLUMN_COLLECTOR_ID);
        Object adapterId = rs.getObject(SQL_COLUMN_ADAPTER_ID);
        int adapterInternalId = rs.getInt(SQL_COLUMN_ADAPTER_INTERNAL_ID);
        return new CollectorSqlData.CollectorAdapterRow(collectorId, adapterId, adapterInternalId);
         
    }

}
