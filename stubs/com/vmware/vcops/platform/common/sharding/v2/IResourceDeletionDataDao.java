// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.platform.common.sharding.v2;

import java.util.List;

/**
 * Storage of the resource deletion queue.
 */
public interface IResourceDeletionDataDao {

    /** Most rows that query(shardName) returns in one call. */
    int QUERY_BY_SHARD_LIMIT = 1000;

    void insert(ResourceDeleteInfo info);

    void update(ResourceDeleteInfo info);

    void delete(String shardName, int resourceId);

    List<ResourceDeleteInfo> query(String shardName);

    ResourceDeleteInfo find(String shardName, int resourceId);

    void truncate();
}
