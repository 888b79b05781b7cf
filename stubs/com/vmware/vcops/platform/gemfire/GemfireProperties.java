// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.platform.gemfire;

/**
 * Geode settings of this node. The shard redundancy level (extra copies of a resource's data)
 * is read from the system property "gemfire.shardRedundancyLevel", default 0 (one machine).
 */
public final class GemfireProperties {

    public static final String SHARD_REDUNDANCY_LEVEL = "gemfire.shardRedundancyLevel";

    private final int shardRedundancyLevel;

    private GemfireProperties(int shardRedundancyLevel) {
        this.shardRedundancyLevel = shardRedundancyLevel;
    }

    public static GemfireProperties getLoadedProperties() {
        return new GemfireProperties(Integer.getInteger(SHARD_REDUNDANCY_LEVEL, 0));
    }

    public int getShardRedundancyLevel() {
        return shardRedundancyLevel;
    }
}
