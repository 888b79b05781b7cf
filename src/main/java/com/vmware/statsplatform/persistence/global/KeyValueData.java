package com.vmware.statsplatform.persistence.global;

import java.io.Serializable;

/**
 * Used with KeyValueStore
 * @param <T> should be Serializable, recommended to be Jsonable as well
 */
public class KeyValueData<T extends Serializable> implements IGlobalSerializable {
    private static final long serialVersionUID = -234053853654447903L;
    /**
     * Transient, so the key is left out of Java serialization and does not travel with the value.
     */
    private transient String uniqueKey;
    private T value;

    public KeyValueData(String uniqueKey, T value) {
        this.uniqueKey = uniqueKey;
        this.value = value;
    }

    @Override
    public String getUniqueKey() {
        return uniqueKey;
    }

    @Override
    public long getVersion() {
        // Versioning is not tracked: always 0, and setVersion has no effect.
        return 0;
    }

    @Override
    public void setVersion(long v) {
        // versioning is not supported
    }

    public T getValue() {
        return value;
    }

}
