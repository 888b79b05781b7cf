/*
 * Answers a remote shard's root-cause sync state with the root-cause records to send and the IDs
 * to request. processSyncState loads the service and sharding client through init, uses the
 * inherited compareSyncStates to decide which UUIDs go each way, and fetches the outgoing records
 * by UUID as ROOT_CAUSE objects. getClient and getDataService share that lazy init with
 * processSyncState.
 */
package com.vmware.statsplatform.persistence.sharding;

import com.integrien.alive.common.util.Pair;
import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.alarm.IEmbeddedAbstractDataService;
import com.vmware.statsplatform.persistence.rootcause.IRootCauseDataService;
import com.vmware.statsplatform.persistence.rootcause.RootCauseData;
import com.vmware.vcops.platform.api.model.common.result.SyncStateResult;
import com.vmware.vcops.platform.common.ObjectType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * See {@link RootCauseShardingSupportServerInterface}
 */
public class RootCauseShardingSupportServer extends EmbeddedShardingSupportServer<RootCauseData, RootCauseSyncState> implements RootCauseShardingSupportServerInterface {
    /**
     * Filled lazily by init from the Spring context.
     */
    private IRootCauseDataService service;
    private RootCauseShardingClient client;

    @Override
    protected EmbeddedShardingClient getClient() {
        init();

        return client;
    }

    @Override
    protected IEmbeddedAbstractDataService<RootCauseData> getDataService() {
        init();

        return service;
    }

    private void init() {
        // Skips locking once both beans are set; under the lock each field is looked up only if
        // still null.
        if (service != null && client != null) {
            return;
        }

        synchronized (this) {
            if (service == null) {
                service = (IRootCauseDataService) SpringService.getInstance().getBean(SpringService.Beans.DataService.ROOT_CAUSE);
            }

            if (client == null) {
                client = (RootCauseShardingClient) SpringService.getBean(
                             SpringService.Beans.DataService.ROOT_CAUSE_SHARDING_CLIENT, IRootCauseDataService.class);
            }
        }
    }

    @Override
    public SyncStateResult<RootCauseData> processSyncState(RootCauseSyncState remoteState) {
        init();

        Pair<SyncStateResult<UUID>, Set<UUID>> processingResults = compareSyncStates(remoteState);
        // Only the first element is read: its send IDs select records to fetch and its request IDs
        // are copied into the result.
        SyncStateResult<UUID> syncStateResult = processingResults.getfirst();

        Collection<UUID> sendDataIds = syncStateResult.getSendData();
        List<RootCauseData> sendData = new ArrayList<RootCauseData>();
        if (sendDataIds != null) {
            List<RootCauseData> rootCausesToSend = service.fetchByUuid(sendDataIds, ObjectType.ROOT_CAUSE);

            for (RootCauseData rootCauseToSend : rootCausesToSend) {
                // Null entries from the fetch are dropped.
                if (rootCauseToSend != null) {
                    sendData.add(rootCauseToSend);
                }
            }
        }

        // No IDs, or no non-null records, are returned as null send data rather than an empty
        // list.
        if (sendData.isEmpty()) {
            sendData = null;
        }

        SyncStateResult<RootCauseData> result = new SyncStateResult<RootCauseData>();
        result.setSendData(sendData);
        result.setRequestIds(syncStateResult.getRequestIds());

        return result;
    }
}
