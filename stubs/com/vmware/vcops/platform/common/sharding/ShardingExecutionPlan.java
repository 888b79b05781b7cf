// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.platform.common.sharding;

import java.util.Collection;
import java.util.Map;

/**
 * Which shard each of a call's resources goes to: the call runs once a shard, with its part of
 * the resources in place of the whole collection.
 */
public interface ShardingExecutionPlan {

    /** Reads the internal resource id of an item and files the item under a shard. */
    interface DataAdapter<T> {

        Integer toInternalId(T data);

        void addResourceToExecutionPlan(String shardName, T resource, Map<String, Collection<T>> plan);
    }

    /** The collection of all items that the plan splits. */
    Collection<?> getData();

    /** The items of each shard, by shard name. */
    Map<String, ? extends Collection<?>> getPlan();
}
