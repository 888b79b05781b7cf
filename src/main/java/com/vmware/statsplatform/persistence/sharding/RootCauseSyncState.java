/*
 * Builds a root-cause sync state by mapping each record's UUID to an identifier from its creation
 * time.
 */
package com.vmware.statsplatform.persistence.sharding;

import com.vmware.statsplatform.persistence.rootcause.RootCauseData;

import java.util.Collection;

import org.apache.commons.lang.Validate;

public class RootCauseSyncState extends ShardSyncState {
    private static final long serialVersionUID = 8858873100887333375L;

    public RootCauseSyncState(Integer resourceId, long startWindow, long endWindow) {
        super(resourceId, startWindow, endWindow);
    }

    public void addRootCause(RootCauseData rootCause) {
        Validate.notNull(rootCause, "rootCause cannot be null");
        // A repeated UUID overwrites the earlier entry, and a null record throws
        // IllegalArgumentException from Validate.
        state.put(rootCause.getId().getUUID(), new RootCauseSyncIdentifiers(rootCause.getCreationTimeUTC()));
    }

    public void addRootCauses(Collection<RootCauseData> rootCauses) {
        // Null input is ignored, so a null list from a query adds nothing.
        if (rootCauses == null) {
            return;
        }

        for (RootCauseData rootCause : rootCauses) {
            addRootCause(rootCause);
        }
    }
}
