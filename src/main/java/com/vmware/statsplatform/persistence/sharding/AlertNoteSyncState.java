/*
 * Holds the alert note ids a shard has within a time window, for comparison during sync. Each note
 * is stored under its id with one shared identifier instance, so entries carry no per-note detail
 * beyond the id, and adding the same note twice leaves one entry.
 */
package com.vmware.statsplatform.persistence.sharding;

import com.vmware.statsplatform.persistence.alertnote.AlertNoteData;

import java.util.Collection;

import org.apache.commons.lang.Validate;

public class AlertNoteSyncState
        extends ShardSyncState {

    public AlertNoteSyncState(Integer resourceId, long startWindow,
            long endWindow) {
        super(resourceId, startWindow, endWindow);
    }

    public void addAlertNote(AlertNoteData alertNote) {
        Validate.notNull(alertNote, "alert note cannot be null");

        state.put(alertNote.getId().getUUID(), AlertNoteSyncIdentifiers.getInstance());
    }

    public void addAlertNotes(Collection<AlertNoteData> alertNotes) {
        // Null or empty input adds nothing, and null elements are skipped.
        if (alertNotes == null || alertNotes.isEmpty()) {
            return;
        }

        for (AlertNoteData alertNote : alertNotes) {
            if (alertNote != null) {
                addAlertNote(alertNote);
            }
        }
    }
}
