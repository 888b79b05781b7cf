package com.vmware.statsplatform.persistence.sharding;

import com.vmware.statsplatform.persistence.alert.MetricViolationData;

/**
 * Shard server that copies data between nodes.
 */
public interface MetricViolationShardServerInterface extends EmbeddedShardServerInterface<MetricViolationData> {
}
