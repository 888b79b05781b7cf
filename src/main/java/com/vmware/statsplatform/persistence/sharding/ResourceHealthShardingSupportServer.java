/*
 * Answers a remote shard's resource-health sync state with the records this side should send and
 * the IDs it wants back. processSyncState makes sure the data service and sharding client beans
 * are loaded through init. It then lets the inherited compareSyncStates decide which UUIDs to send
 * and which to request, and loads the records to send from the local service. getClient and
 * getDataService share the same lazy init, so any of the three entry points can be called first.
 */
package com.vmware.statsplatform.persistence.sharding;

import com.integrien.alive.common.util.Pair;
import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.alarm.IEmbeddedAbstractDataService;
import com.vmware.statsplatform.persistence.alert.IResourceHealthDataService;
import com.vmware.statsplatform.persistence.alert.ResourceHealthData;
import com.vmware.vcops.platform.api.model.common.result.SyncStateResult;
import com.vmware.vcops.platform.common.ObjectType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * See {@link ResourceHealthShardingSupportServerInterface}
 */
public class ResourceHealthShardingSupportServer extends EmbeddedShardingSupportServer<ResourceHealthData, ResourceHealthSyncState> implements ResourceHealthShardingSupportServerInterface {
    /**
     * Both fields are filled lazily by init from the Spring context and stay set afterwards.
     */
    private IResourceHealthDataService service;
    private ResourceHealthShardingClient client;

    @Override
    protected EmbeddedShardingClient getClient() {
        init();

        return client;
    }

    @Override
    protected IEmbeddedAbstractDataService<ResourceHealthData> getDataService() {
        init();

        return service;
    }

    private void init() {
        // Fast path once both beans are present; otherwise the lock is taken and only the missing
        // field is looked up.
        if (service != null && client != null) {
            return;
        }

        synchronized (this) {
            if (service == null) {
                service = (IResourceHealthDataService) SpringService.getInstance().getBean(SpringService.Beans.DataService.RESOURCE_HEALTH);
            }

            if (client == null) {
                client = (ResourceHealthShardingClient) SpringService.getBean(
                                                             SpringService.Beans.DataService.RESOURCE_HEALTH_SHARDING_CLIENT, IResourceHealthDataService.class);
            }
        }
    }

    @Override
    public SyncStateResult<ResourceHealthData> processSyncState(ResourceHealthSyncState remoteState) {
        init();

        Pair<SyncStateResult<UUID>, Set<UUID>> processingResults = compareSyncStates(remoteState);
        // Only the first element of the pair is read: its send-data IDs drive the fetch and its
        // request IDs are passed through unchanged.
        SyncStateResult<UUID> syncStateResult = processingResults.getfirst();

        Collection<UUID> sendDataIds = syncStateResult.getSendData();
        List<ResourceHealthData> sendData = new ArrayList<ResourceHealthData>();
        if (sendDataIds != null) {
            List<ResourceHealthData> resourceHealthsToSend = service.fetchByUuid(sendDataIds, ObjectType.RESOURCE_HEALTH_HISTORY);

            for (ResourceHealthData resourceHealthToSend : resourceHealthsToSend) {
                // The fetch can yield null entries, which are dropped; e.g. IDs [a, b, c] fetching
                // [A, null, C] send only [A, C].
                if (resourceHealthToSend != null) {
                    sendData.add(resourceHealthToSend);
                }
            }
        }

        // An empty list, including the case of no IDs to send, is reported as null send data.
        if (sendData.isEmpty()) {
            sendData = null;
        }

        SyncStateResult<ResourceHealthData> result = new SyncStateResult<ResourceHealthData>();
        result.setSendData(sendData);
        result.setRequestIds(syncStateResult.getRequestIds());

        return result;
    }
}
