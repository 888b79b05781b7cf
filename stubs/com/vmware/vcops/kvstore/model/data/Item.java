// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.kvstore.model.data;

import com.vmware.vcops.kvstore.model.Value;

import java.util.Map;

/**
 * One stored item as returned by a query. Value and metadata are null when the query did not ask
 * for them.
 */
public class Item {
    private String classType;
    private String key;
    private Value value;
    private long version;
    private Map<String, MetadataValue> metadata;

    public Item() {
    }

    public Item(String classType, String key, Value value, long version, Map<String, MetadataValue> metadata) {
        this.classType = classType;
        this.key = key;
        this.value = value;
        this.version = version;
        this.metadata = metadata;
    }

    public String getKey() {
        return key;
    }

    public Value getValue() {
        return value;
    }

    public long getVersion() {
        return version;
    }

    public Map<String, MetadataValue> getMetadata() {
        return metadata;
    }

    @Override
    public String toString() {
        return "Item[" + classType + ":" + key + " v" + version + "]";
    }
}
