package com.vmware.statsplatform.persistence.impl;

import java.sql.Types;
import java.util.stream.LongStream;

/**
 * An int8[] value to bind with PreparedStatement.setArray on PostgreSQL; null stands for SQL NULL.
 */
public class PostgreSQLInt8Array extends PostgreSQLArray {

    public PostgreSQLInt8Array(long[] values) {
        super("int8", Types.BIGINT, values == null ? null : LongStream.of(values).boxed().toArray(Long[]::new));
    }
}
