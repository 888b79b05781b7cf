/*
 * Answers sync requests for alert notes on this shard. processSyncState compares a remote
 * AlertNoteSyncState with local state through the inherited compareSyncStates, loads the notes the
 * remote side lacks, and returns them along with the ids this side wants. The data service and the
 * sharding client are both looked up lazily from Spring by init, which every accessor calls first.
 */
package com.vmware.statsplatform.persistence.sharding;

import com.integrien.alive.common.util.Pair;
import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.alarm.IEmbeddedAbstractDataService;
import com.vmware.statsplatform.persistence.alertnote.AlertNoteData;
import com.vmware.statsplatform.persistence.alertnote.IAlertNoteDataService;
import com.vmware.vcops.platform.api.model.common.result.SyncStateResult;
import com.vmware.vcops.platform.common.ObjectType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.apache.log4j.Logger;

public class AlertNoteShardingSupportServer
        extends EmbeddedShardingSupportServer<AlertNoteData, AlertNoteSyncState>
        implements AlertNoteShardingSupportServerInterface {
    private static final Logger logger = Logger.getLogger(AlertNoteShardingSupportServer.class);

    private IAlertNoteDataService service;
    private AlertNoteShardingClient client;

    /**
     * Returns early only when both references are set. Inside the lock each one is fetched only if
     * it is still null, so a lookup left unfinished by an earlier call is completed.
     */
    private void init() {
        if (service != null && client != null) {
            return;
        }

        synchronized (this) {
            if (service == null) {
                service = (IAlertNoteDataService) SpringService.getInstance().getBean(SpringService.Beans.DataService.ALERT_NOTE);
            }

            if (client == null) {
                // The client bean is fetched under the IAlertNoteDataService type and then cast to
                // AlertNoteShardingClient.
                client = (AlertNoteShardingClient) SpringService.getBean(SpringService.Beans.DataService.ALERT_NOTE_SHARDING_CLIENT, IAlertNoteDataService.class);
            }
        }

    }

    @Override
        public SyncStateResult<AlertNoteData> processSyncState(AlertNoteSyncState remoteState) {
        init();

        Pair<SyncStateResult<UUID>, Set<UUID>> processingResults = compareSyncStates(remoteState);
        // Only the first part of the pair is used. The second set of ids plays no part for alert
        // notes.
        SyncStateResult<UUID> syncStateResult = processingResults.getfirst();

        Collection<UUID> sendDataIds = syncStateResult.getSendData();
        List<AlertNoteData> sendData = new ArrayList<AlertNoteData>();

        if (sendDataIds != null) {
            List<AlertNoteData> alertNotesToSend = service.fetchByUuid(sendDataIds, ObjectType.ALERT_NOTE);
            for (AlertNoteData alertNoteToSend : alertNotesToSend) {
                if (alertNoteToSend != null) {
                    sendData.add(alertNoteToSend);
                }
            }
        }

        // An empty list becomes null, so callers see null both when nothing was requested and when
        // every fetched entry was null.
        if (sendData.isEmpty()) {
            sendData = null;
        }

        SyncStateResult<AlertNoteData> result = new SyncStateResult<AlertNoteData>();
        result.setSendData(sendData);
        result.setRequestIds(syncStateResult.getRequestIds());

        return result;
    }

    @Override
    protected EmbeddedShardingClient<AlertNoteData> getClient() {
        init();
        return client;
    }

    @Override
    protected IEmbeddedAbstractDataService<AlertNoteData> getDataService() {
        init();
        return service;
    }
}
