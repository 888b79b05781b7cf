package com.vmware.statsplatform.persistence.impl;

import java.sql.Types;
import java.util.UUID;

/**
 * A uuid[] value to bind with PreparedStatement.setArray on PostgreSQL; null stands for SQL NULL.
 */
public class PostgreSQLUuidArray extends PostgreSQLArray {

    public PostgreSQLUuidArray(UUID[] values) {
        super("uuid", Types.OTHER, values == null ? null : values.clone());
    }
}
