package com.vmware.statsplatform.persistence.global;

import java.io.Serializable;

/**
 * A value kept in the global key-value store: stored under its unique key, with the version the
 * store uses for its version check.
 */
public interface IGlobalSerializable extends Serializable {

    /** The key the value is stored under within its namespace. */
    String getUniqueKey();

    /** The stored version, as read from or last written to the store. */
    long getVersion();

    void setVersion(long v);
}
