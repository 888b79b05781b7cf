/*
 * Binds the generic sync-support server contract to metric-violation records and their sync-state
 * snapshot.
 */
package com.vmware.statsplatform.persistence.sharding;

import com.vmware.statsplatform.persistence.alert.MetricViolationData;

public interface MetricViolationShardingSupportServerInterface extends EmbeddedShardingSupportServerInterface<MetricViolationData, MetricViolationSyncState> {
}
