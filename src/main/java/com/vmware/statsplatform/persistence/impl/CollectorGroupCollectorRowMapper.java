/*
 * Maps one JDBC result row to a CollectorGroupCollectorRow holding the group id, the collector id
 * and the collector's internal id.
 */
package com.vmware.statsplatform.persistence.impl;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

public class CollectorGroupCollectorRowMapper implements RowMapper<CollectorGroupSqlData.CollectorGroupCollectorRow> {

    private static String SQL_COLUMN_GROUP_ID = "collector_group_id";
    private static String SQL_COLUMN_COLLECTOR_ID = "collector_id";
    private static String SQL_COLUMN_COLLECTOR_INTERNAL_ID = "collector_internal_id";
    
    @Override
    public CollectorGroupSqlData.CollectorGroupCollectorRow mapRow(ResultSet rs, int rowNum)
            throws SQLException {

        // Both ids are passed as raw objects; the row constructor asserts they are non-null and
        // keeps their toString form.
        Object groupId = rs.getObject(SQL_COLUMN_GROUP_ID);
        Object collectorId = rs.getObject(SQL_COLUMN_COLLECTOR_ID);
        int collectorInternalId = rs.getInt(SQL_COLUMN_COLLECTOR_INTERNAL_ID);
        return new CollectorGroupSqlData.CollectorGroupCollectorRow(groupId, collectorId, collectorInternalId);
         
    }

}
