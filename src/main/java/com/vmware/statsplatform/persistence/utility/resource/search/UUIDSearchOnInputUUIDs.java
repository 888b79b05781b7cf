/*
 * Converts the given UUIDs to strings once, in the constructor. getUUIDSet returns that same
 * mutable set on every call, so changes a caller makes to it persist.
 */
package com.vmware.statsplatform.persistence.utility.resource.search;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class UUIDSearchOnInputUUIDs implements IResourceSearchUUIDCollector {
    private Set<String> uuidSet;
    
    public UUIDSearchOnInputUUIDs(Set<UUID> uuids) {
        this.uuidSet = new HashSet<>(uuids.size());
        for (UUID one : uuids) {
            this.uuidSet.add(one.toString());
        }
    }

    @Override
    public Set<String> getUUIDSet() {
        return uuidSet;
    }

}
