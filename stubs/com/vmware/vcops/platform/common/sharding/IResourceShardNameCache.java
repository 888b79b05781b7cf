// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.platform.common.sharding;

import java.util.List;

import com.vmware.vcops.platform.common.ResourceShardState;

/**
 * Cache of which shards hold each resource (by internal resource id).
 */
public interface IResourceShardNameCache {

    void reInitCache();

    IResourceShardMapping getShardMappingFromDB(Integer resourceId);

    void insertIfAbsent(Integer resourceId, List<ResourceShardState> states, boolean cacheOnly);

    boolean containsKey(Integer resourceId);
}
