package com.vmware.statsplatform.persistence.globaldata;

import com.vmware.statsplatform.persistence.global.IGlobalSerializable;

/**
 * Base of the values kept in the global key-value store; holds the version the store reports.
 * Subclasses give the unique key.
 */
public abstract class AbstractGlobalData implements IGlobalSerializable {

    private static final long serialVersionUID = 1L;

    private long version = 0;

    @Override
    public long getVersion() {
        return version;
    }

    @Override
    public void setVersion(long v) {
        this.version = v;
    }
}
