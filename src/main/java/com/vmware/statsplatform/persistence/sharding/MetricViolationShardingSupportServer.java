/*
 * Answers a remote node's metric-violation sync request. It diffs the remote snapshot against the
 * local one via compareSyncStates, then fetches the full records for IDs to send. It returns those
 * records together with the IDs to request from the remote. The data service and the sharding
 * client are Spring beans fetched lazily under a lock, and each of getClient, getDataService and
 * processSyncState calls init first.
 */
package com.vmware.statsplatform.persistence.sharding;

import com.integrien.alive.common.util.Pair;
import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.alarm.IEmbeddedAbstractDataService;
import com.vmware.statsplatform.persistence.alert.IMetricViolationDataService;
import com.vmware.statsplatform.persistence.alert.MetricViolationData;
import com.vmware.vcops.platform.api.model.common.result.SyncStateResult;
import com.vmware.vcops.platform.common.ObjectType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class MetricViolationShardingSupportServer extends EmbeddedShardingSupportServer<MetricViolationData, MetricViolationSyncState> implements
                              MetricViolationShardingSupportServerInterface {

   private IMetricViolationDataService service;
   private MetricViolationShardingClient client;

   @Override
   protected EmbeddedShardingClient getClient() {
      // init is shared with getDataService, so either accessor loads both beans.
      init();
      return client;
   }

   @Override
   protected IEmbeddedAbstractDataService<MetricViolationData> getDataService() {
      init();
      return service;
   }

   /**
    * Locking is skipped only when both beans are present. Inside the lock each bean is fetched
    * separately, so one still null after an earlier failed lookup is retried on the next call.
    */
   private void init() {
      if (service != null && client != null) {
         return;
      }

      synchronized (this) {
         if (service == null) {
            service = (IMetricViolationDataService) SpringService.getInstance().getBean(SpringService.Beans.DataService.METRIC_VIOLATION);
         }
         if (client == null) {
            client =
                  (MetricViolationShardingClient) SpringService.getBean(SpringService.Beans.DataService.METRIC_VIOLATION_SHARDING_CLIENT, IMetricViolationDataService.class);
         }
      }
   }

   @Override
   public SyncStateResult<MetricViolationData> processSyncState(final MetricViolationSyncState remoteState) {
      init();
      // The pair's second element, the cancel IDs, is not read here. Only the send and request IDs
      // are carried into the result.
      Pair<SyncStateResult<UUID>, Set<UUID>> processingResults = compareSyncStates(remoteState);
      SyncStateResult<UUID> syncStateResult = processingResults.getfirst();
      Collection<UUID> sendDataIds = syncStateResult.getSendData();
      List<MetricViolationData> sendData = new ArrayList<MetricViolationData>();
      // compareSyncStates sets send IDs to null when there are none, so null means nothing to
      // send. For example, local stored time 200 against remote 100 puts an ID in send IDs. An ID
      // only the remote has goes to request IDs, since processMissingValue is not overridden.
      if (sendDataIds != null) {
         List<MetricViolationData> metricViolationsToSend = service.fetchByUuid(sendDataIds, ObjectType.METRIC_VIOLATION_HISTORY);
         for (MetricViolationData metricViolationToSend : metricViolationsToSend) {
            // Null entries returned by fetchByUuid are dropped.
            if (metricViolationToSend != null) {
               sendData.add(metricViolationToSend);
            }
         }
      }

      // An empty list becomes null, the same convention compareSyncStates uses for its sets.
      if (sendData.isEmpty()) {
         sendData = null;
      }
      SyncStateResult<MetricViolationData> result = new SyncStateResult<MetricViolationData>();
      result.setSendData(sendData);
      result.setRequestIds(syncStateResult.getRequestIds());
      return result;
   }
}
