// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.platform.common.sharding.v2;

import java.util.List;

/**
 * The queue of resources to delete or purge, by shard.
 */
public interface IResourceDeletionDataService {

    boolean queueResourceForDeletion(ResourceDeleteInfo data);

    boolean queueResourceForPurgeOldData(ResourceDeleteInfo data);

    boolean deQueueResourceFromDeletion(String shardName, int resourceId);

    ResourceDeleteInfo findResourceInQueue(String shardName, int resourceId);

    List<ResourceDeleteInfo> getResourcesQueued(String shardName);

    boolean clearQueue();
}
