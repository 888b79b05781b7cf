/*
 * Collects the sync state of one resource's health records, mapping each record's UUID to an
 * identifier built from its stored time.
 */
package com.vmware.statsplatform.persistence.sharding;

import com.vmware.statsplatform.persistence.alert.ResourceHealthData;

import java.util.Collection;

import org.apache.commons.lang.Validate;

/**
 * Sync state
 */
public class ResourceHealthSyncState extends ShardSyncState {
    private static final long serialVersionUID = -255573328299746987L;

    public ResourceHealthSyncState(Integer resourceId, long startWindow, long endWindow) {
        super(resourceId, startWindow, endWindow);
    }

    public void addResourceHealth(ResourceHealthData resourceHealth) {
        Validate.notNull(resourceHealth, "resourceHealth cannot be null");
        // A record whose UUID is already present replaces the earlier entry; a null record fails
        // Validate with an IllegalArgumentException.
        state.put(resourceHealth.getId().getUUID(), new ResourceHealthSyncIdentifiers(resourceHealth.getStoredTimeUTC()));
    }

    public void addResourceHealthes(Collection<ResourceHealthData> resourceHealths) {
        // A null collection adds nothing.
        if (resourceHealths == null) {
            return;
        }

        for (ResourceHealthData resourceHealth : resourceHealths) {
            addResourceHealth(resourceHealth);
        }
    }
}
