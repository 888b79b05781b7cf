package com.vmware.statsplatform.persistence.impl;

import java.sql.Array;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Types;
import java.util.Map;

/**
 * An int4[] value to bind with PreparedStatement.setArray on PostgreSQL. The driver binds an Array
 * it did not make by its base type name and its toString, so toString gives the array literal,
 * e.g. "{1,2,3}"; a null array binds as SQL NULL.
 */
public class PostgreSQLInt4Array implements Array {

    private final int[] values;

    /**
     * The array is copied; null stands for SQL NULL.
     */
    public PostgreSQLInt4Array(int[] values) {
        this.values = values == null ? null : values.clone();
    }

    @Override
    public String getBaseTypeName() {
        return "int4";
    }

    @Override
    public int getBaseType() {
        return Types.INTEGER;
    }

    @Override
    public Object getArray() {
        if (values == null) {
            return null;
        }
        Integer[] boxed = new Integer[values.length];
        for (int i = 0; i < values.length; i++) {
            boxed[i] = values[i];
        }
        return boxed;
    }

    @Override
    public Object getArray(Map<String, Class<?>> map) throws SQLException {
        return getArray();
    }

    @Override
    public Object getArray(long index, int count) throws SQLException {
        throw new SQLFeatureNotSupportedException("getArray(long, int)");
    }

    @Override
    public Object getArray(long index, int count, Map<String, Class<?>> map) throws SQLException {
        throw new SQLFeatureNotSupportedException("getArray(long, int, Map)");
    }

    @Override
    public ResultSet getResultSet() throws SQLException {
        throw new SQLFeatureNotSupportedException("getResultSet");
    }

    @Override
    public ResultSet getResultSet(Map<String, Class<?>> map) throws SQLException {
        throw new SQLFeatureNotSupportedException("getResultSet(Map)");
    }

    @Override
    public ResultSet getResultSet(long index, int count) throws SQLException {
        throw new SQLFeatureNotSupportedException("getResultSet(long, int)");
    }

    @Override
    public ResultSet getResultSet(long index, int count, Map<String, Class<?>> map) throws SQLException {
        throw new SQLFeatureNotSupportedException("getResultSet(long, int, Map)");
    }

    @Override
    public void free() {
    }

    /**
     * The PostgreSQL array literal, or null for a null array.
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
