/*
 * Reads and writes the performance_data table through the JdbcTemplate inherited from BasicSqlDao.
 * insert sends a whole array as one JDBC batch, binding each record's fields to the seven columns
 * in their declared order. readAll maps every row back through PerformanceDataMapper, and clear
 * truncates the table.
 */
package com.vmware.statsplatform.persistence.util.performance;

import com.vmware.statsplatform.persistence.impl.BasicSqlDao;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.springframework.jdbc.core.BatchPreparedStatementSetter;
import org.springframework.jdbc.core.RowMapper;

public class PerformanceDataDao extends BasicSqlDao {
    private static final String INSERT_SQL = "" +
            "insert into performance_data \n" +
            "( \n" +
            "node_id, namespace, function_name, start_time, duration, arguments, stacktrace \n" +
            ") \n" +
            "values \n" +
            "( \n" +
            "?,?,?,?,?,?, ?) \n"
            ;

    public void insert(final PerformanceData[] dataArray) {
        // A null or empty array returns before the database is touched.
        if (dataArray == null || dataArray.length == 0) {
            return;
        }

        final int total = dataArray.length;
        getJdbcTemplate().batchUpdate(INSERT_SQL, new BatchPreparedStatementSetter() {
            public int getBatchSize() {
                return total;
            }

            public void setValues(PreparedStatement ps, int i) throws SQLException {
                PerformanceData data = dataArray[i];
                int idx = 1;
                // The order of these calls must match the column list in INSERT_SQL; idx starts at
                // 1 because JDBC parameters are 1-based.
                ps.setObject(idx++, data.nodeId);
                ps.setObject(idx++, data.nameSpace);
                ps.setObject(idx++, data.key);
                // begin holds epoch milliseconds, taken from System.currentTimeMillis in
                // CallInterceptor.
                ps.setObject(idx++, data.begin);
                ps.setObject(idx++, data.timeTaken);
                ps.setObject(idx++, data.context);
                ps.setObject(idx++, data.stackTrace);
            }
        });
    }

    static class PerformanceDataMapper implements RowMapper<PerformanceData> {
        public PerformanceData mapRow(ResultSet rs, int rowNum) throws SQLException {
            PerformanceData data = new PerformanceData();
            data.nodeId = rs.getString("node_id");
            String value = rs.getString("namespace");
            // A null column keeps the field's default, so a row with no namespace reads back as
            // "Persistence".
            if (value != null)
            {
                data.nameSpace = value;
            }
            value = rs.getString("function_name");
            if (value != null)
            {
                data.key = value;
            }
            // getLong yields 0 for SQL NULL, so a missing start_time or duration reads back as 0.
            Long number = rs.getLong("start_time");
            if (number != null) {
                data.begin = number.longValue();
            }
            number = rs.getLong("duration");
            if (number != null) {
                data.timeTaken = number.longValue();
            }
            value = rs.getString("arguments");
            // An empty string is treated like null, so context and stackTrace stay null.
            if (value != null && !value.isEmpty())
            {
                data.context = value;
            }
            value = rs.getString("stacktrace");
            if (value != null && !value.isEmpty())
            {
                data.stackTrace = value;
            }

            return data;
        }
    }

    private static final String READ_ALL_SQL = "select * from performance_data";

    public List<PerformanceData> readAll() {
        return getJdbcTemplate().query(READ_ALL_SQL, new PerformanceDataMapper());
    }

    public void clear() {
        // Removes every row at once, with no row filter.
        getJdbcTemplate().execute("truncate table performance_data");
    }
}
