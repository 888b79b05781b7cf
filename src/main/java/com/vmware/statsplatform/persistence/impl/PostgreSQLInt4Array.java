package com.vmware.statsplatform.persistence.impl;

import java.sql.Types;
import java.util.stream.IntStream;

/**
 * An int4[] value to bind with PreparedStatement.setArray on PostgreSQL; null stands for SQL NULL.
 */
public class PostgreSQLInt4Array extends PostgreSQLArray {

    public PostgreSQLInt4Array(int[] values) {
        super("int4", Types.INTEGER, values == null ? null : IntStream.of(values).boxed().toArray(Integer[]::new));
    }
}
