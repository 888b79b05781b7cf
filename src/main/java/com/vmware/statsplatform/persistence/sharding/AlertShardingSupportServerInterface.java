/*
 * Binds the embedded sharding support contract to alert documents and their sync state.
 */
package com.vmware.statsplatform.persistence.sharding;

import com.vmware.statsplatform.persistence.alert.AlertData;

public interface AlertShardingSupportServerInterface extends EmbeddedShardingSupportServerInterface<AlertData, AlertSyncState> {

}
