/*
 * Maps one JDBC result row to a CollectorGroupRow holding id, name, description and default flag,
 * without any members.
 */
package com.vmware.statsplatform.persistence.impl;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

public class CollectorGroupRowMapper implements RowMapper<CollectorGroupSqlData.CollectorGroupRow> {

    private static String SQL_COLUMN_ID = "collector_group_id";
    private static String SQL_COLUMN_NAME = "collector_group_name";
    private static String SQL_COLUMN_IS_DEFAULT = "is_default";
    private static String SQL_COLUMN_DESCRIPTION = "description";
    
    @Override
    public CollectorGroupSqlData.CollectorGroupRow mapRow(ResultSet rs, int rowNum) throws SQLException {
        Object uuidObj = rs.getObject(SQL_COLUMN_ID);
        String name = rs.getString(SQL_COLUMN_NAME);
        // getBoolean returns false for SQL NULL, so a missing is_default reads as not default.
        boolean isDefault = rs.getBoolean(SQL_COLUMN_IS_DEFAULT);
        String description = rs.getString(SQL_COLUMN_DESCRIPTION);
        // The constructor takes description before isDefault, unlike the order of the reads above.
        return new CollectorGroupSqlData.CollectorGroupRow(uuidObj, name, description, isDefault);
    }

}
