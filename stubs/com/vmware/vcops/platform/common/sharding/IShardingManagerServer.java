// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.platform.common.sharding;

import com.vmware.vcops.platform.api.PlatformResult;

/**
 * What each shard's sharding manager serves to the other members (through the function handler).
 */
public interface IShardingManagerServer {

    /** Marks this shard's data as out of sync. */
    PlatformResult setSynchFailed();

    /** The state of this shard. */
    ShardingGemfireFunctionExecutor.ShardStateResult getLocalShardState();
}
