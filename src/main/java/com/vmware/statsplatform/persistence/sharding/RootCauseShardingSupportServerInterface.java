package com.vmware.statsplatform.persistence.sharding;

import com.vmware.statsplatform.persistence.rootcause.RootCauseData;

/**
 * Embedded client/server implementation See {@link EmbeddedShardingSupportServerInterface}
 */
public interface RootCauseShardingSupportServerInterface extends EmbeddedShardingSupportServerInterface<RootCauseData, RootCauseSyncState> {
}
