package com.vmware.statsplatform.persistence.sharding;

import com.vmware.statsplatform.persistence.alarm.AlarmData;

/**
 * The {@code AlarmShardingSupportServer} is responsible for taking a sync-state
 * during cluster wide synchronization and compare them with the local node
 * alarms.
 *
 */
public interface AlarmShardingSupportServerInterface extends
		EmbeddedShardingSupportServerInterface<AlarmData, AlarmSyncState> {
}
