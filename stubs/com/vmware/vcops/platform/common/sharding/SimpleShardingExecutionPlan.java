// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.platform.common.sharding;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.vmware.vcops.platform.common.ResourceShardState;

/**
 * A plan that files each item under one shard holding its resource (this member's shard when it
 * holds it, else the first listed). Items whose resource no shard holds go to this member's
 * shard. Without an adapter the items are the internal resource ids themselves.
 */
public class SimpleShardingExecutionPlan<T> implements ShardingExecutionPlan {

    private final Collection<T> data;
    private final Map<String, Collection<T>> plan = new LinkedHashMap<String, Collection<T>>();

    public SimpleShardingExecutionPlan(Collection<T> data, DataAdapter<T> adapter) {
        if (data == null) {
            throw new IllegalArgumentException("no data to plan");
        }
        this.data = data;
        DataAdapter<T> a = (adapter != null) ? adapter : new IdAdapter<T>();
        ShardingGemfireFunctionExecutor sharding = ShardingGemfireFunctionExecutor.getGemfireFunctionExecutor();
        String localShard = sharding.getLocalShardName();
        for (T item : data) {
            Integer id = a.toInternalId(item);
            String shard = localShard;
            List<ResourceShardState> shards = (id == null || id < 0) ? null : sharding.getResourceShards(id);
            if (shards != null && !shards.isEmpty()) {
                shard = shards.get(0).getShardName();
                for (ResourceShardState s : shards) {
                    if (localShard.equalsIgnoreCase(s.getShardName())) {
                        shard = s.getShardName();
                        break;
                    }
                }
            }
            a.addResourceToExecutionPlan(shard, item, plan);
        }
    }

    @Override
    public Collection<T> getData() {
        return data;
    }

    @Override
    public Map<String, Collection<T>> getPlan() {
        return plan;
    }

    /** Items that are internal resource ids. */
    private static class IdAdapter<T> implements DataAdapter<T> {
        @Override
        public Integer toInternalId(T data) {
            return (data instanceof Number) ? Integer.valueOf(((Number) data).intValue()) : null;
        }

        @Override
        public void addResourceToExecutionPlan(String shardName, T resource, Map<String, Collection<T>> plan) {
            Collection<T> items = plan.get(shardName);
            if (items == null) {
                items = new ArrayList<T>();
                plan.put(shardName, items);
            }
            items.add(resource);
        }
    }
}
