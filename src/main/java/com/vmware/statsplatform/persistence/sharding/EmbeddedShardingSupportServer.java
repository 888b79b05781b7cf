package com.vmware.statsplatform.persistence.sharding;

import com.integrien.alive.common.util.Pair;
import com.vmware.statsplatform.persistence.EmbeddedAbstractSerializableData;
import com.vmware.statsplatform.persistence.alarm.IEmbeddedAbstractDataService;
import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.api.model.common.result.SyncStateResult;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * @param <T> The type of object being synchronized.
 */
public abstract class EmbeddedShardingSupportServer<T extends EmbeddedAbstractSerializableData, S extends ShardSyncState>
      implements EmbeddedShardingSupportServerInterface<T, S> {

   private static final Logger logger = Logger.getLogger(EmbeddedShardingSupportServer.class);

   protected abstract EmbeddedShardingClient<T> getClient();

   protected abstract IEmbeddedAbstractDataService<T> getDataService();

   /**
    * This method's goal is to identify differences in remoteState and localState. The idea is that if we know the
    * differences we know what is missing from local and remote, we can then send data and requests in separate calls.
    * Returning 2 objects here is a not so pretty but i couldn't find a better way.
    * @param remoteState
    * @return sync state result at first, cancelIds at second
    */
   protected Pair<SyncStateResult<UUID>, Set<UUID>> compareSyncStates(final ShardSyncState remoteState) {
      // Local state is built for the remote state's own resource and window, so keys missing on
      // one side reflect that window only.
      ShardSyncState localState = getClient().getSyncState(remoteState.getResourceId(), remoteState.getStartWindow(),
            remoteState.getEndWindow());
      if (logger.isDebugEnabled()) {
         logger.debug("calculated localState: " + localState);
         logger.debug("received remoteState: " + remoteState);
      }

      final Map<String, SyncIdentifiers> localStateMap = localState.getState();
      SyncStateResult<UUID> syncStateResult = new SyncStateResult<UUID>();
      Set<UUID> requestDataIds = new HashSet<UUID>();
      Set<UUID> sendDataIds = new HashSet<UUID>();
      Set<UUID> allDoubtfulDataIds = new HashSet<UUID>();
      Set<UUID> allRequestCancelIds = new HashSet<UUID>();
      Set<UUID> allCancelIds = new HashSet<UUID>();

      // A single timestamp is shared by every missing-value decision and returned as the cancel
      // time, so all of them refer to the same instant.
      long now = System.currentTimeMillis();

      for (Map.Entry<String, SyncIdentifiers> remoteEntry : remoteState.getState().entrySet()) {

         SyncIdentifiers localValue = localStateMap.get(remoteEntry.getKey());
         if (localValue != null) {

            // Entries that compare equal go into neither set and are not transferred.
            int compare = localValue.compareTo(remoteEntry.getValue());

            // Keys must be UUID strings; any other key throws IllegalArgumentException and aborts
            // the whole comparison.
            if (compare < 0) { // remote is newer
               requestDataIds.add(UUID.fromString(remoteEntry.getKey()));
            } else if (compare > 0) { // local is newer
               sendDataIds.add(UUID.fromString(remoteEntry.getKey()));
            }
         } else { // local does not have uuid
            logger.debug("local does not have " + remoteEntry.getKey());
            AdditionalProcessingResult additionResult;
            // Subclasses decide what a remote-only id means; the default requests it and returns
            // null.
            additionResult = processMissingValue(localState, requestDataIds, remoteEntry, now);
            if (additionResult != null) {
               UUID cancelId = additionResult.getCancelId();
               if (cancelId != null) {
                  allCancelIds.add(cancelId);
               }
               UUID requestCancelIds = additionResult.getRequestCancelId();
               if (requestCancelIds != null) {
                  allRequestCancelIds.add(requestCancelIds);
               }
               List<UUID> doubtfulDataIds = additionResult.getDoubtfulDataId();
               if (doubtfulDataIds != null && !doubtfulDataIds.isEmpty()) {
                  allDoubtfulDataIds.addAll(doubtfulDataIds);
               }
            }
         }
      }

      // next we need to find the uuids that local has and remote does not.

      Set<String> missingFromRemote = new HashSet<String>(localStateMap.keySet());
      missingFromRemote.removeAll(remoteState.getState().keySet());
      if (logger.isDebugEnabled()){
         logger.debug("UUIDs are missing from remote: " + missingFromRemote);
      }
      for (String missingFromRemoteId : missingFromRemote) {
         // Ids a subclass flagged as doubtful are not pushed to the remote, even though only this
         // node holds them.
         if (!allDoubtfulDataIds.contains(UUID.fromString(missingFromRemoteId))) {
            sendDataIds.add(UUID.fromString(missingFromRemoteId));
         }
      }

      if (logger.isDebugEnabled()) {
         logger.debug("sending UUIDs: " + sendDataIds);
         logger.debug("requesting UUIDs: " + requestDataIds);
      }

      // Empty sets become null, so consumers must treat null as "none". The cancel-id set is not
      // nulled and may come back empty.
      if (sendDataIds.isEmpty()){
         sendDataIds = null;
      }

      if (requestDataIds.isEmpty()){
         requestDataIds = null;
      }

      if (allDoubtfulDataIds.isEmpty()){
         allDoubtfulDataIds = null;
      }

      if (allRequestCancelIds.isEmpty()){
         allRequestCancelIds = null;
      }

      syncStateResult.setSendData(sendDataIds);
      syncStateResult.setRequestIds(requestDataIds);
      syncStateResult.setDoubtfulData(allDoubtfulDataIds);
      syncStateResult.setRequestCancelIds(allRequestCancelIds);
      syncStateResult.setCancelTime(now);
      // Cancel ids travel outside the SyncStateResult, as the second element of the pair.
      Pair<SyncStateResult<UUID>, Set<UUID>> results = new Pair<SyncStateResult<UUID>, Set<UUID>>();
      results.setfirst(syncStateResult);
      results.setsecond(allCancelIds);
      return results;
   }

   /**
    * Default hook: every id held only by the remote is requested, and nothing is cancelled or
    * marked doubtful.
    */
   protected AdditionalProcessingResult processMissingValue(ShardSyncState localState, Set<UUID> requestDataIds,
         Map.Entry<String, SyncIdentifiers> remoteEntry, long now) {
      requestDataIds.add(UUID.fromString(remoteEntry.getKey()));
      return null;
   }

   /**
    * Once this node has determined it is a newer version of the object, it will come here to apply the change.
    */
   @Override
   public com.vmware.vcops.platform.api.PlatformResult apply(Collection<T> data) {
      PlatformResult result = new PlatformResult();
      // A null collection throws here, outside the try, so it is not turned into an error message.
      logger.info("applying " + data.size() + " data locally");
      // One try wraps the whole loop. The first failure stops the remaining items, earlier items
      // stay applied, and the error is reported in the result, not thrown.
      try {
         for (T datum : data) {
            getDataService().updateIfNewer(datum);
         }
      } catch (Exception e) {
         logger.error("error apply sync state received from remote.", e);
         result.addErrorMessage(e.getMessage());
      }
      return result;
   }
}
