/*
 * Binds the generic sharding support contract to alert note data and alert note sync state.
 */
package com.vmware.statsplatform.persistence.sharding;

import com.vmware.statsplatform.persistence.alertnote.AlertNoteData;

public interface AlertNoteShardingSupportServerInterface
        extends EmbeddedShardingSupportServerInterface<AlertNoteData, AlertNoteSyncState> {
}
