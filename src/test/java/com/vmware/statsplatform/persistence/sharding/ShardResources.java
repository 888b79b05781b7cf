/*
 * Inserts normal-state Host resources under a new random adapter kind. Each resource is then
 * recorded in the resource shard name cache as held by this process's shard instance. The ids are
 * returned in creation order. The random adapter kind keeps the keys apart from resources made by
 * earlier calls, other tests or earlier runs.
 */
package com.vmware.statsplatform.persistence.sharding;

import com.integrien.alive.common.util.CommonConstants.ResourceFlagEnum;
import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.resource.IResourceDataService;
import com.vmware.statsplatform.persistence.resource.ResourceData;
import com.vmware.statsplatform.persistence.resource.ResourceIdentifier;
import com.vmware.statsplatform.persistence.resource.ResourceKey;
import com.vmware.vcops.platform.common.PlatformEnvironment;
import com.vmware.vcops.platform.common.ResourceShardState;
import com.vmware.vcops.platform.common.XDBDocumentID;
import com.vmware.vcops.platform.common.sharding.IResourceShardNameCache;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Fresh resources (of a random adapter kind) that this shard holds, for the alarm, alert, note and
 * root cause tests.
 */
public final class ShardResources {

    /**
     * Static helpers only; no instances.
     */
    private ShardResources() {
    }

    /**
     * count 0 gives an empty list. Each id is read from the resource after insertOrUpdate, so that
     * call must leave an id on the object.
     */
    public static List<XDBDocumentID> create(int count) {
        IResourceDataService resources = SpringService.getBean(SpringService.Beans.DataService.RESOURCE,
                IResourceDataService.class);
        IResourceShardNameCache shards = SpringService.getInstance().getBean("resourceShardNameCache",
                IResourceShardNameCache.class);
        String adapterKind = "ak-" + UUID.randomUUID();
        List<XDBDocumentID> ids = new ArrayList<XDBDocumentID>();
        for (int i = 0; i < count; i++) {
            // The names r0, r1 and so on keep the keys distinct within one call.
            ResourceKey key = new ResourceKey(adapterKind, "Host", "r" + i);
            key.setResourceIds(Arrays.asList(new ResourceIdentifier("id", "r" + i, true)));
            ResourceData resource = new ResourceData();
            resource.setResourceKey(key);
            resource.setFlag(ResourceFlagEnum.RESOURCE_STATE_NORMAL);
            resources.insertOrUpdate(resource);
            // Registers the resource's internal id with state NONE on this process's shard
            // instance, before the id is handed to the caller.
            shards.insertIfAbsent(resource.getId().getInternalId(), Collections.singletonList(
                    new ResourceShardState(PlatformEnvironment.getShardInstanceName(), ResourceShardState.State.NONE)),
                    true);
            ids.add(resource.getId());
        }
        return ids;
    }

    /**
     * Parses the UUID string of an id; it throws IllegalArgumentException if the string is not a
     * UUID.
     */
    public static UUID uuid(XDBDocumentID id) {
        return UUID.fromString(id.getUUID());
    }
}
