package com.vmware.statsplatform.persistence.impl;

import java.sql.Array;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Types;
import java.util.Map;

/**
 * Client-side bigint array handed to PostgreSQL as a statement parameter. The driver binds it as
 * the int8[] array type using its text form, for example {1,2,3}, so a SQL cast such as
 * ::bigint[] reads it back. A null content binds SQL NULL.
 */
public class PostgreSQLInt8Array implements Array {

    private final long[] values;

    public PostgreSQLInt8Array(long[] values) {
        this.values = values;
    }

    @Override
    public String getBaseTypeName() {
        return "int8";
    }

    @Override
    public int getBaseType() {
        return Types.BIGINT;
    }

    @Override
    public Object getArray() {
        if (values == null) {
            return null;
        }
        Long[] copy = new Long[values.length];
        for (int i = 0; i < values.length; i++) {
            copy[i] = values[i];
        }
        return copy;
    }

    @Override
    public Object getArray(Map<String, Class<?>> map) {
        return getArray();
    }

    @Override
    public Object getArray(long index, int count) {
        if (values == null) {
            return null;
        }
        // JDBC array indexes start at 1.
        int from = (int) index - 1;
        int to = Math.min(values.length, from + count);
        Long[] copy = new Long[Math.max(0, to - from)];
        for (int i = from; i < to; i++) {
            copy[i - from] = values[i];
        }
        return copy;
    }

    @Override
    public Object getArray(long index, int count, Map<String, Class<?>> map) {
        return getArray(index, count);
    }

    @Override
    public ResultSet getResultSet() throws SQLException {
        throw new SQLFeatureNotSupportedException("getResultSet");
    }

    @Override
    public ResultSet getResultSet(Map<String, Class<?>> map) throws SQLException {
        throw new SQLFeatureNotSupportedException("getResultSet");
    }

    @Override
    public ResultSet getResultSet(long index, int count) throws SQLException {
        throw new SQLFeatureNotSupportedException("getResultSet");
    }

    @Override
    public ResultSet getResultSet(long index, int count, Map<String, Class<?>> map) throws SQLException {
        throw new SQLFeatureNotSupportedException("getResultSet");
    }

    @Override
    public void free() {
    }

    /**
     * The PostgreSQL array literal of the values, or null when there are none at all.
     */
    @Override
    public String toString() {
        if (values == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder("{");
        for (int i = 0; i < values.length; i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append(values[i]);
        }
        return sb.append('}').toString();
    }
}
