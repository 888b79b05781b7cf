package com.vmware.statsplatform.persistence.impl;

import java.sql.Array;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Arrays;
import java.util.Map;

/**
 * Client-side array handed to PostgreSQL as a statement parameter. The driver binds an Array it
 * did not make by its base type name and its toString, so toString gives the array literal, for
 * example {1,2,3}; a null content binds SQL NULL.
 */
public abstract class PostgreSQLArray implements Array {

    private final String baseTypeName;
    private final int baseType;
    private final Object[] values;

    protected PostgreSQLArray(String baseTypeName, int baseType, Object[] values) {
        this.baseTypeName = baseTypeName;
        this.baseType = baseType;
        this.values = values;
    }

    @Override
    public String getBaseTypeName() {
        return baseTypeName;
    }

    @Override
    public int getBaseType() {
        return baseType;
    }

    @Override
    public Object getArray() {
        return values == null ? null : values.clone();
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
        return Arrays.copyOfRange(values, from, Math.max(from, Math.min(values.length, from + count)));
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
            sb.append(values[i] == null ? "NULL" : values[i].toString());
        }
        return sb.append('}').toString();
    }
}
