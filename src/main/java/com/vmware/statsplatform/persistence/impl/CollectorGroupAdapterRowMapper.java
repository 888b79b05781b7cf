/*
 * Maps one JDBC result row to a CollectorGroupAdapterRow holding group, collector and adapter ids
 * plus the adapter's internal id.
 */
package com.vmware.statsplatform.persistence.impl;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

public class CollectorGroupAdapterRowMapper implements RowMapper<CollectorGroupSqlData.CollectorGroupAdapterRow> {

    private static String SQL_COLUMN_GROUP_ID = "collector_group_id";
    private static String SQL_COLUMN_COLLECTOR_ID = "collector_id";
    private static String SQL_COLUMN_ADAPTER_ID = "adapter_id";
    private static String SQL_COLUMN_ADAPTER_INTERNAL_ID = "adapter_internal_id";
    
    @Override
    public CollectorGroupSqlData.CollectorGroupAdapterRow mapRow(ResultSet rs, int rowNum)
            throws SQLException {

        Object groupId = rs.getObject(SQL_COLUMN_GROUP_ID);
        Object collectorId = rs.getObject(SQL_COLUMN_COLLECTOR_ID);
        // adapter_id may be NULL: the row constructor then stores a null adapter id and forces the
        // internal id to 0, whatever adapter_internal_id held.
        Object adapterId = rs.getObject(SQL_COLUMN_ADAPTER_ID);
        int adapterInternalId = rs.getInt(SQL_COLUMN_ADAPTER_INTERNAL_ID);
        return new CollectorGroupSqlData.CollectorGroupAdapterRow(groupId, collectorId, adapterId, adapterInternalId);
         
    }

}
