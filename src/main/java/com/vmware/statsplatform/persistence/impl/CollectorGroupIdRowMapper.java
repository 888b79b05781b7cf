/*
 * Maps one JDBC result row to a CollectorGroupIdRow built from the collector_group_id column.
 */
package com.vmware.statsplatform.persistence.impl;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

public class CollectorGroupIdRowMapper implements RowMapper<CollectorGroupSqlData.CollectorGroupIdRow> {

    private static String SQL_COLUMN_ID = "collector_group_id";
    
    @Override
    public CollectorGroupSqlData.CollectorGroupIdRow mapRow(ResultSet rs, int rowNum) throws SQLException {
        Object obj = rs.getObject(SQL_COLUMN_ID);
        return new CollectorGroupSqlData.CollectorGroupIdRow(obj);
    }

}
