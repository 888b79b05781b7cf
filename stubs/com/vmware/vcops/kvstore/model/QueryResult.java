// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.kvstore.model;

import com.vmware.vcops.kvstore.model.data.Item;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Items found by a query, in the order read.
 */
public class QueryResult extends KvResult {
    private final Map<String, Item> keyValues = new LinkedHashMap<String, Item>();

    public void addItem(Item item) {
        keyValues.put(item.getKey(), item);
    }

    public Set<Item> getResults() {
        return new LinkedHashSet<Item>(keyValues.values());
    }

    public Map<String, Item> getKeyValues() {
        return keyValues;
    }

    /**
     * The keys found, in a set of the caller's own.
     */
    public Set<String> getKeys() {
        return new LinkedHashSet<String>(keyValues.keySet());
    }
}
