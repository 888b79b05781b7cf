// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.platform.common.sharding;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.api.model.common.result.Shards;
import com.vmware.vcops.platform.common.PlatformEnvironment;

/**
 * This member's view of the shards: its own shard state, the shards being removed, and whether
 * the expected shards run. The expected shards are the given names, else those of the system
 * property "platform.expectedShards" (comma separated), else none beyond the running ones.
 */
public final class ShardingManager implements IShardingManagerServer {

    public static final String EXPECTED_SHARDS = "platform.expectedShards";

    private static final ShardingManager INSTANCE = new ShardingManager();

    private volatile ShardState.State localState = ShardState.State.RUNNING;

    private final Set<String> removingShards = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    private ShardingManager() {
    }

    public static ShardingManager getShardingManager() {
        return INSTANCE;
    }

    /** Shards whose data is being moved away; no resource is bound to them. */
    public Set<String> getRemovingShards() {
        return removingShards;
    }

    /** True when every expected shard is up. */
    public boolean areAllShardsRunning(Collection<String> shardNames) {
        Collection<String> expected = shardNames;
        if (expected == null) {
            String configured = System.getProperty(EXPECTED_SHARDS);
            expected = (configured == null || configured.trim().isEmpty()) ? Collections.<String>emptySet()
                    : Arrays.asList(configured.trim().split("\\s*,\\s*"));
        }
        Shards up = ShardingGemfireFunctionExecutor.getGemfireFunctionExecutor().getUpShards();
        if (up.anyFailure()) {
            return false;
        }
        Set<String> upNames = new HashSet<String>();
        List<Shards.Shard> shards = up.getShards();
        if (shards != null) {
            for (Shards.Shard shard : shards) {
                upNames.add(shard.name);
            }
        }
        return !upNames.isEmpty() && upNames.containsAll(expected);
    }

    @Override
    public PlatformResult setSynchFailed() {
        localState = ShardState.State.SYNC_FAILED;
        return new PlatformResult();
    }

    @Override
    public ShardingGemfireFunctionExecutor.ShardStateResult getLocalShardState() {
        return new ShardingGemfireFunctionExecutor.ShardStateResult(
                new ShardState(PlatformEnvironment.getShardInstanceName(), localState));
    }
}
