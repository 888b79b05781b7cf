package com.vmware.statsplatform.persistence.sharding;

import com.vmware.statsplatform.persistence.alert.ResourceHealthData;

/**
 * Shard server that copies data between nodes.
 */
public interface ResourceHealthShardServerInterface extends EmbeddedShardServerInterface<ResourceHealthData> {
}
