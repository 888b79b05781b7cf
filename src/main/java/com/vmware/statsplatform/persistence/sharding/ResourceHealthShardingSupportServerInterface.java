package com.vmware.statsplatform.persistence.sharding;

import com.vmware.statsplatform.persistence.alert.ResourceHealthData;

/**
 * Embedded client/server implementation See {@link EmbeddedShardingSupportServerInterface}
 */
public interface ResourceHealthShardingSupportServerInterface extends EmbeddedShardingSupportServerInterface<ResourceHealthData, ResourceHealthSyncState> {
}
