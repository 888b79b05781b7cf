/*
 * Routes changelog reads and writes, version-description queries and cross-shard resource copies
 * to the XDB shard or shards holding each resource. Most methods resolve a resource to an internal
 * integer id through the base class. They then call this node's data service directly when the
 * resource is local, or run the same-named server method on a remote shard through the sharding
 * executor, wrapping the outcome in a Result with a tracer. Synchronization runs in steps: read
 * the destination's sync state, serialize on the source, deserialize on the destination, then
 * queue a SyncChangelogs activity carrying the generation range. The activity service given to the
 * constructor is used both to register that activity and to run it.
 */
package com.vmware.statsplatform.persistence.impl;

import com.integrien.alive.common.util.Pair;
import com.vmware.statsplatform.activity.api.ActivityDefinition;
import com.vmware.statsplatform.activity.api.ActivityEntity;
import com.vmware.statsplatform.activity.api.ActivityExecutionArguments;
import com.vmware.statsplatform.activity.api.ActivityService;
import com.vmware.statsplatform.persistence.XdbVersionDescription;
import com.vmware.statsplatform.persistence.exception.ShardsFailureException;
import com.vmware.statsplatform.persistence.his.HisChangeLogDb;
import com.vmware.statsplatform.persistence.his.HisResourceSyncState;
import com.vmware.statsplatform.persistence.his.HisSerializedResource;
import com.vmware.statsplatform.persistence.his.IHisShardClientXdb;
import com.vmware.statsplatform.persistence.his.IHisShardServer;
import com.vmware.statsplatform.persistence.his.IHisShardSupportDataService;
import com.vmware.statsplatform.persistence.his.IHisShardSupportServer;
import com.vmware.statsplatform.persistence.his.IHistoricalDataService;
import com.vmware.statsplatform.persistence.his.IHistoricalDataServiceXdb;
import com.vmware.statsplatform.persistence.his.SyncChangelogsActivity;
import com.vmware.statsplatform.persistence.resource.IResourceDataCachingService;
import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.api.PlatformTracer;
import com.vmware.vcops.platform.api.model.common.result.Result;
import com.vmware.vcops.platform.common.PlatformEnvironment;
import com.vmware.vcops.platform.common.XDBDocumentID;
import com.vmware.vcops.platform.common.sharding.ShardingExecutionPlan;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client-side XDB library implementation. Service implementation used to
 * access the shards of the various XDB Servers on the cluster on behalf of
 * clients of the XDB client API.
 */
public class HisShardClientXdb extends HisShardClient implements IHisShardClientXdb {

   private final static Logger logger = LoggerFactory.getLogger(HisShardClientXdb.class);

   /**
    * Used twice: at construction to register the changelog-sync activity, and in
    * scheduleChangelogSync to look it up and execute it.
    */
   private final ActivityService activityService;

   public HisShardClientXdb( IHistoricalDataService hisDataService,
         IHisShardSupportDataService hisShardingDataService,
         IResourceDataCachingService resourceCache,
         ActivityService activityService ) {
      super(hisDataService, hisShardingDataService, resourceCache);
      this.activityService = activityService;
      // Registration uses the same service instance that scheduleChangelogSync later queries with
      // SyncChangelogsActivity.getActivity.
      SyncChangelogsActivity.registerSyncChangelogActivity(this.activityService);
   }

   /**
    * Reads one changelog: the owning resource decides where it is read. An unknown resource
    * (internal id -1) yields a successful null. Any exception is logged and turned into a failure
    * Result, whose value is returned instead of rethrowing.
    */
   @Override
   public HisChangeLogDb retrieveHisChangelog(XDBDocumentID id) {
      final String funcName = "retrieveHisChangelog";
      PlatformTracer tracer = newTracer(funcName);
      logger.debug("{}(): id {}", funcName, id);

      Result<HisChangeLogDb> result;
      try {
         // Routing goes by the owning resource, so the resource document id is derived from the
         // changelog UUID before any lookup.
         String resourceDocumentId = HisChangeLogDb.getResourceIdFromChangelogIdAndGeneration(id.getUUID());
         XDBDocumentID resourceId = findDocumentId(resourceDocumentId);
         final int resId = getInternalResourceId(resourceId);
         // -1 means the document has no internal id here; this is reported as a successful null,
         // not as an error.
         if (resId == -1) {
            result = Result.success(null);
            result.setTracer(tracer);
         } else if (getShardingGemfireFunctionExecutor().isLocalResource(resId)) {
            result = Result.success(getDataService().retrieveHisChangelog(id));
            result.setTracer(tracer);
         } else {
            // Otherwise the server method of the same name runs on the shard owning resId, and its
            // Result is used directly.
            result = executeOnResourceShard(IHisShardServer.class, "retrieveHisChangelog", Result.class,
                                            resId, id);
         }
      } catch (Exception e) {
         String errorMsg = funcName + " failed for " + id + ": " + e.getMessage();
         logger.error(errorMsg);
         logger.info(e.getMessage(), e);
         result = Result.failure(tracer, errorMsg);
      }
      // Reached on every path, including the failure path, so the tracer is always ended before
      // returning.
      tracer.end();

      return result.getValue();
   }

   /**
    * Writes one changelog on all shards of its resource and returns the id from the first shard
    * whose result succeeded with a non-null value. If none qualifies, ShardsFailureException is
    * thrown. An exception during dispatch is caught instead and becomes a failure Result, so it
    * does not reach the throw below. A null changelog fails at getDocumentId inside the try and is
    * reported as "null changelog".
    */
   @Override
   public XDBDocumentID updateHisChangeLog(HisChangeLogDb changelog) {
      final String funcName = "updateHisChangeLog";
      PlatformTracer tracer = newTracer(funcName);
      logger.debug("{}()", funcName);

      Result<XDBDocumentID> result = null;
      try {
         XDBDocumentID docId = findDocumentId(changelog.getDocumentId());
         final int resId = getInternalResourceId(docId);
         if (resId == -1) {
            result = Result.success(null);
            result.setTracer(tracer);
         } else {
            List<PlatformResult> results = (List<PlatformResult>) executeOnAllResourceShards(IHisShardServer.class,
                                                                      "updateHisChangeLog", Result.class,
                                                                      resId, changelog);
            // A null result list leaves result null, which leads to ShardsFailureException below.
            if (results != null) {
               for (PlatformResult result1 : results) {
                  // Order matters: for shard results [failed, success(null), success(id)] the loop
                  // skips the first two and returns the third's id.
                  if (result1.isSucceeded() && (((Result<XDBDocumentID>)result1).getValue() != null)) {
                     result = (Result<XDBDocumentID>)result1;
                     break;
                  }
               }
            }
         }
      } catch (Exception e) {
         String documentId = "null changelog";
         if (changelog != null) {
            documentId = changelog.getDocumentId();
         }
         String errorMsg = funcName + " failed for " + documentId + ": " + e.getMessage();
         logger.error(errorMsg);
         logger.info(e.getMessage(), e);
         result = Result.failure(tracer, errorMsg);
      }
      if (result == null) { // no shard returned a successful, non-null result
         String errorMsg = funcName + " failed for " + changelog.getDocumentId() + ": Unable to execute on any shard";
         logger.warn(errorMsg);
         throw new ShardsFailureException();
      }
      tracer.end();
      logger.debug("{}(): -> {}", funcName, result);

      return result.getValue();
   }

   /**
    * Batch form of updateHisChangeLog. Every changelog must carry documentId; a mismatch throws
    * IllegalArgumentException before any tracer or shard call. The asserts only run when
    * assertions are enabled. Result selection and the ShardsFailureException rule match the
    * single-changelog update.
    */
   @Override
   public List<XDBDocumentID> updateHisChangeLogs(String documentId, List<HisChangeLogDb> changelogs) {
      assert (documentId != null);
      assert (changelogs != null);
      assert (!changelogs.isEmpty());

      // verify that all change logs belong to the passed document
      for (HisChangeLogDb changeLog : changelogs) {
         if (!documentId.equals(changeLog.getDocumentId())) {
               throw new IllegalArgumentException("Mismatch between passed document ID '" + documentId +
                     "' and change log document ID '" + changeLog.getDocumentId() + "'");
         }
      }
      
      final String funcName = "updateHisChangeLogs";
      PlatformTracer tracer = newTracer(funcName);
      logger.debug("{}()", funcName);

      Result<List<XDBDocumentID>> result = null;
      try {
         XDBDocumentID docId = findDocumentId(documentId);
         final int id = getInternalResourceId(docId);
         if (id == -1) {
            result = Result.success(null);
            result.setTracer(tracer);
         } else {
            // All shards for the resource receive the whole batch in one call, along with the
            // document id.
            List<PlatformResult> results = (List<PlatformResult>) executeOnAllResourceShards(IHisShardServer.class,
                                                                      "updateHisChangeLogs", Result.class,
                                                                      id, documentId, changelogs);
            if (results != null) {
               for (PlatformResult result1 : results) {
                  // As in the single update, the first shard with a succeeded result holding a
                  // non-null id list wins.
                  if (result1.isSucceeded() && ((Result<List<XDBDocumentID>>)result1).getValue() != null) {
                     result = (Result<List<XDBDocumentID>>)result1;
                     logger.debug("retrieveDocumentId: id {}", id);
                     break;
                  }
               }
            }
         }
      } catch (Exception e) {
         String errorMsg = funcName + " failed for document ID=" + documentId + ": " + e.getMessage();
         logger.error(errorMsg);
         logger.info(e.getMessage(), e);
         result = Result.failure(tracer, errorMsg);
      }
      if (result == null) { // no shard returned a successful, non-null result
         // Given the check at the top, the first changelog's document id equals documentId.
         String errorMsg = funcName + " failed for " + changelogs.get(0).getDocumentId() + ": Unable to execute on any shard";
         logger.warn(errorMsg);
         throw new ShardsFailureException();
      }
      tracer.end();
      logger.debug("{}(): -> {}", funcName, result);

      return result.getValue();
   }

   /**
    * Looks up version descriptions for many resources at once by fanning out to the shards owning
    * them and merging their maps. Null or empty input returns an empty map without contacting any
    * shard. A single failed shard result, or no results at all, makes the whole call fail, and the
    * failure Result's value is returned.
    */
   @Override
   public Map<UUID, XdbVersionDescription<XDBDocumentID>> retrieveHistoricalResourceDescriptions(
         Collection<UUID> resourceIds) {
      final String funcName = "retrieveHistoricalResourceDescriptions";
      PlatformTracer tracer = newTracer(funcName);
      logger.debug("{}(): resourceIds {}", funcName, resourceIds);
      if (resourceIds == null || resourceIds.isEmpty()) {
         return Collections.emptyMap();
      }

      Result<Map<UUID, XdbVersionDescription<XDBDocumentID>>> result = null;
      try {
         // execute on the shards owning the resources
         ShardingExecutionPlan plan = buildResourceUuidShardingExecutionPlan(resourceIds);
         @SuppressWarnings("unchecked")
         List<Result> results = getShardingGemfireFunctionExecutor().executeForPlatformResultForResourcesOnServer(
               IHisShardServer.class, "retrieveHistoricalResourceDescriptions", Result.class,
               plan, resourceIds);
         if (results != null) {
            Map<UUID, XdbVersionDescription<XDBDocumentID>> resultMap =
                  new HashMap<UUID, XdbVersionDescription<XDBDocumentID>>();
            // Each shard answers with a Pair whose second element maps UUIDs to descriptions.
            // Because putAll overwrites, a UUID reported by two shards keeps the later shard's
            // entry.
            for (Result rslt : results) {
               // The first failed shard stops the merge and discards everything merged so far,
               // since result is then a failure rather than resultMap.
               if (!rslt.isSucceeded()) {
                  String errorMsg = funcName + " failed on one or more shards";
                  logger.error("{} failed on one or more shards", funcName);
                  result = Result.failure(tracer, errorMsg);
                  break;
               } else {
                  @SuppressWarnings("unchecked")
                  Pair<String, Map<UUID, XdbVersionDescription<XDBDocumentID>>> pair =
                        (Pair<String, Map<UUID, XdbVersionDescription<XDBDocumentID>>>)rslt.getValue();
                  // Null pairs, null maps and empty maps add nothing, so a shard without matching
                  // resources is harmless.
                  if ((pair != null) && (pair.getsecond() != null) && (!pair.getsecond().isEmpty())) {
                     resultMap.putAll(pair.getsecond());
                  }
               }
            }
            // result is still null only when the loop never hit a failed shard.
            if (result == null) { // no error, set the return result
               result = Result.success(resultMap);
            }
         } else {
            String errorMsg = funcName + " failed to execute on any shard";
            logger.error("{} failed to execute on any shard", funcName);
            result = Result.failure(tracer, errorMsg);
         }
      } catch (Exception e) {
         String errorMsg = funcName + " failed: " + e.getMessage();
         logger.error(errorMsg);
         logger.info(e.getMessage(), e);
         result = Result.failure(tracer, errorMsg);
      }
      tracer.end();

      return result.getValue();
   }

   /**
    * Same local-or-remote routing as retrieveHisChangelog, keyed by the resource's string id, with
    * the time window passed through unchanged. The local path uses the XDB-specific view of the
    * data service.
    */
   @Override
   public Collection<XdbVersionDescription<XDBDocumentID>> retrieveHistoricalResourceVersionDescriptions(
         String resourceId, Date begTime, Date endTime) {
      final String funcName = "retrieveHistoricalResourceVersionDescriptions";
      PlatformTracer tracer = newTracer(funcName);
      logger.debug("{}(): id {} startdate {} endDate {}", funcName, resourceId, begTime, endTime);

      Result<Collection<XdbVersionDescription<XDBDocumentID>>> result;
      try {
         XDBDocumentID resourceDocId = findDocumentId(resourceId);
         final int resId = getInternalResourceId(resourceDocId);
         if (resId == -1) {
            result = Result.success(null);
            result.setTracer(tracer);
         } else if (getShardingGemfireFunctionExecutor().isLocalResource(resId)) {
            result = Result.success(getInventoryDataService().
                  retrieveHistoricalResourceVersionDescriptions(resourceId, begTime, endTime));
            result.setTracer(tracer);
         } else {
            result = executeOnResourceShard(IHisShardServer.class,
                                            "retrieveHistoricalResourceVersionDescriptions", Result.class,
                                            resId, resourceId, begTime, endTime);
         }
      } catch (Exception e) {
         String errorMsg = funcName + " failed for " + resourceId + ": " + e.getMessage();
         logger.error(errorMsg);
         logger.info(e.getMessage(), e);
         result = Result.failure(tracer, errorMsg);
      }
      tracer.end();

      return result.getValue();
   }

   /**
    * Brings destShardName up to date with sourceShardName for one resource; a null name means this
    * node's shard, as the helpers show. A resource missing on either side ends the call after a
    * warning. A complete failure in a helper surfaces as IllegalStateException. The resource data
    * is copied before returning, while the changelogs are copied through a queued activity.
    */
   @Override
   public void synchronizeResource(int resourceId, String sourceShardName, String destShardName) {
      // Reference equality covers two nulls and the equals checks cover equal names. A null name
      // and this node's own instance name are not treated as equal, so that pair still runs.
      if (sourceShardName == destShardName ||
          sourceShardName != null && sourceShardName.equals(destShardName) ||
          destShardName != null && destShardName.equals(sourceShardName)) {
         logger.warn("synchronize {}: source and destination shard are the same: {}", resourceId, destShardName);
         return;
      }

      // 1st retrieve the sync state of the resource on the destination shard.
      HisResourceSyncState destState = retrieveSyncState(resourceId, destShardName);
      if (destState == null) {
         logger.warn("synchronize {}: not found on destination shard {}", resourceId, destShardName);
         return;
      }
      // 2nd send that state to the source shard and have it serialize what the destination is missing.
      HisSerializedResource serData = serializeResourceForSync(resourceId, destState, sourceShardName);
      if (serData == null) {
         logger.warn("synchronize {}: not found on source shard {}", resourceId, sourceShardName);
         return;
      }
      if (logger.isDebugEnabled()) {
         logger.debug("synchronize {} ({} -> {}): is sync needed? {}",
                      resourceId, sourceShardName, destShardName, !serData.isEmpty());
      }

      // The resource is deserialized on the destination before the changelog copy is queued. A
      // failed deserialize throws, so nothing is scheduled after a failed transfer.
      if (!serData.isEmpty()) { // do we have some data & changelogs to sync?
         // 3rd transfer the serialized resource to the destination shard.
         deserializeResource(serData, destShardName);
         // 4th schedule the asynchronous copy of the missing changelogs.
         scheduleChangelogSync(serData.getId().getUUID(), serData.getSyncRecipe(),
               (sourceShardName != null) ? sourceShardName : PlatformEnvironment.getShardInstanceName(),
               (destShardName != null) ? destShardName : PlatformEnvironment.getShardInstanceName());
      }
   }

   /**
    * Pushes a full copy of a resource to the given shard. The sync state is read on this node
    * (null shard name), but serialization runs wherever the resource lives. Changelogs from
    * generation 0 up to that state's last generation follow through the sync activity, with this
    * node named as their source.
    */
   @Override
   public void copyResource(Integer resourceId, String shard) {
      logger.debug("copyResource(): id {} shard {}", resourceId, shard);

      // changelogs to copy: all generations up to the last one known locally
      HisResourceSyncState sourceState = retrieveSyncState(resourceId, null);
      if (sourceState == null) {
         return;
      }
      // For example, a local last generation of 7 gives the recipe 0..7.
      HisResourceSyncState.Recipe syncRecipe = new HisResourceSyncState.Recipe();
      syncRecipe.setFromGenerationId(0L);
      syncRecipe.setToGenerationId(sourceState.getLastGenerationId());

      HisSerializedResource serializedData = serializeResource(resourceId);
      // Null means the resource document was not found; nothing is copied or scheduled then.
      if (serializedData != null) {
         deserializeResource(serializedData, shard);

         // schedule the asynchronous copy of the changelogs to the target shard
         scheduleChangelogSync(serializedData.getId().getUUID(),
               syncRecipe, PlatformEnvironment.getShardInstanceName(), shard);
      }
   }

   /**
    * Copies changelog generations in batches. Each pass reads from the source shard starting at
    * fromGen, writes that batch to the destination, and takes the write's returned value as the
    * last generation written. Example: range 0..10, a first write returning 4 makes the next read
    * start at 5, and the loop ends once a write returns 10 or more. Any exception is logged and
    * swallowed, so a partial copy stays as written.
    */
   @Override
   public void syncChangelogs(String resourceId, HisResourceSyncState.Recipe syncRecipe,
         String sourceShardName, String destShardName) {
      logger.info("syncChangelogs: resource {} generations {}..{}, from {} to {}",
            resourceId, syncRecipe.getFromGenerationId(), syncRecipe.getToGenerationId(),
            sourceShardName, destShardName);
      try {
         // read changelogs from source shard and send directly to the destination shard
         long fromGen = syncRecipe.getFromGenerationId();
         long toGen = syncRecipe.getToGenerationId();
         // Each write must return a generation at or above fromGen for the loop to move forward.
         while (fromGen <= toGen) {
            // reads changelogs from source shard
            @SuppressWarnings("unchecked")
            Result<List<HisChangeLogDb>> result = executeOnNamedShard(IHisShardSupportServer.class,
                  "retrieveHisChangelogBatch", Result.class, sourceShardName, resourceId, fromGen, toGen);

            // writes changelogs out to destination shard
            List<HisChangeLogDb> changelogs = result.getValue();
            logger.debug("Reading {} change generations {}..{}: {} returned",
                         resourceId, fromGen, toGen, changelogs.size());

            Result<Long> updateHisChangeLogsResult = executeOnNamedShard(
                  IHisShardSupportServer.class, "writeHisChangelogBatch", Result.class,
                  destShardName, changelogs);

            // continue after the last generation written
            fromGen = (Long)updateHisChangeLogsResult.getValue() + 1;
         }
         logger.debug("Done copying changelogs");
      } catch (Exception e) {
         logger.error("syncChangelogs failed: {}", e.toString());
         logger.info(e.toString(), e);
      }
   }

   // can be null if not found.
   private HisResourceSyncState retrieveSyncState(int id, String shardName) {
      // Reads the sync state on this node when shardName is null, otherwise on the named shard. An
      // unknown id or an absent state returns null. A complete failure becomes
      // IllegalStateException, so synchronizeResource and copyResource stop instead of treating
      // the failure as "not found".
      final String funcName = "retrieveSyncState";
      PlatformTracer tracer = newTracer(funcName);
      logger.debug("{}(): id {}", funcName, id);

      Result<HisResourceSyncState> result;
      try {
         XDBDocumentID docId = findDocumentId(id);
         // An unknown integer id returns null early and ends the tracer itself, since the normal
         // end below is skipped.
         if (docId == null) {
            logger.warn("Resource " + id + " not found during " + funcName + ".");
            tracer.end();
            return null;
         }
         if (shardName == null) {
            result = Result.success(getSupportDataService().retrieveSyncState(docId.getUUID()));
            result.setTracer(tracer);
         } else {
            result = executeOnNamedShard(IHisShardSupportServer.class, "retrieveSyncState",
                  Result.class, shardName, docId.getUUID());
         }
      } catch (Exception e) {
         String errorMsg = funcName + " failed for id " + id + ": " + e.getMessage();
         logger.error(errorMsg);
         logger.info(e.getMessage(), e);
         result = Result.failure(tracer, errorMsg);
      }
      tracer.end();
      // Exceptions above become failure Results. Only a complete failure is rethrown; any other
      // outcome returns its value, which may be null.
      if (result.isFailedCompletely()) {
         throw new IllegalStateException("Controller failed to execute. Reason: " + result.getErrorMessage());
      }

      if (result.getValue() == null) {
         logger.warn("synchronize {}: not found on destination shard {}", id, shardName);
      }
      return result.getValue();
   }

   /*
    * Serializes a resource on the local XDB shard, if the source XDB shard is not specified.
    * Serializes a resource on the named XDB shard, otherwise.
    *
    * Can be null if not found.
    */
   private HisSerializedResource serializeResourceForSync(int id,
                                                          HisResourceSyncState destSyncState, String shardName) {
      // Unknown ids yield a successful null here, which synchronizeResource reports as "not found
      // on source shard".
      final String funcName = "serializeResourceForSync";
      PlatformTracer tracer = newTracer(funcName);
      logger.debug("{}(): id {}", funcName, id);

      Result<HisSerializedResource> result;
      try {
         XDBDocumentID docId = findDocumentId(id);
         if (docId == null) {
            result = Result.success(null);
            result.setTracer(tracer);
         } else {
            if (shardName == null) {
               result = Result.success(getSupportDataService().serializeResourceForSync(docId.getUUID(), destSyncState));
               result.setTracer(tracer);
            } else {
               result = executeOnNamedShard(IHisShardSupportServer.class, "serializeResourceForSync",
                     Result.class, shardName, docId.getUUID(), destSyncState);
            }
         }
      } catch (Exception e) {
         String errorMsg = funcName + " failed for id " + id + ": " + e.getMessage();
         logger.error(errorMsg);
         logger.info(e.getMessage(), e);
         result = Result.failure(tracer, errorMsg);
      }
      tracer.end();
      // Like retrieveSyncState, only a complete failure is rethrown; anything else returns the
      // value, possibly null.
      if (result.isFailedCompletely()) {
         throw new IllegalStateException("Controller failed to execute. Reason: " + result.getErrorMessage());
      }

      return result.getValue();
   }

   /*
    * Serializes a resource locally if it is a local resource, otherwise on the shard owning it.
    */
   private HisSerializedResource serializeResource(int id) {
      // Unlike serializeResourceForSync, this routes by resource ownership (isLocalResource)
      // rather than by shard name, and passes null as the second argument on both paths. A null
      // document id gives a successful null, and a complete failure throws IllegalStateException.
      final String funcName = "serializeResource";
      PlatformTracer tracer = newTracer(funcName);
      logger.debug("{}(): id {}", funcName, id);

      Result<HisSerializedResource> result;
      try {
         XDBDocumentID docId = findDocumentId(id);
         if (docId == null) {
            result = Result.success(null);
            result.setTracer(tracer);
         } else if (getShardingGemfireFunctionExecutor().isLocalResource(id)) {
            result = Result.success(getSupportDataService().serializeResource(docId.getUUID(), null));
            result.setTracer(tracer);
         } else {
            result = executeOnResourceShard(IHisShardSupportServer.class, "serializeResource",
                                            Result.class, id, docId.getUUID(), null);
         }
      } catch (Exception e) {
         String errorMsg = funcName + " failed for id " + id + ": " + e.getMessage();
         logger.error(errorMsg);
         logger.info(e.getMessage(), e);
         result = Result.failure(tracer, errorMsg);
      }
      tracer.end();
      if (result.isFailedCompletely()) {
         throw new IllegalStateException("Controller failed to execute. Reason: " + result.getErrorMessage());
      }

      return result.getValue();
   }

   /*
    * De-serializes a resource on the local XDB shard if no shard is specified,
    * otherwise on the named XDB shard.
    */
   private void deserializeResource(HisSerializedResource serializedData, String shardName) {
      // Writes the serialized resource on this node when shardName is null, otherwise on the named
      // shard. The local call returns nothing, so success is recorded as a Result holding null.
      // Exceptions become an error PlatformResult, and a complete failure is rethrown as
      // IllegalStateException.
      final String funcName = "deserializeResource";
      PlatformTracer tracer = newTracer(funcName);
      logger.debug("{}(): id {}", funcName, serializedData.getId());

      PlatformResult result;
      try {
         if (shardName == null) {
            getSupportDataService().deserializeResource(serializedData);
            result = Result.success(null);
            result.setTracer(tracer);
         } else {
            result = executeOnNamedShard(IHisShardSupportServer.class, "deserializeResource",
                  Result.class, shardName, serializedData);
         }
      } catch (Exception e) {
         String errorMsg = funcName + " failed for " + serializedData.getId() + ": " + e.getMessage();
         logger.error(errorMsg);
         logger.info(e.getMessage(), e);
         result = PlatformResult.createErrorResult(PlatformResult.class, errorMsg, e, tracer);
      }
      tracer.end();
      if (result.isFailedCompletely()) {
         throw new IllegalStateException("Controller failed to execute. Reason: " + result.getErrorMessage());
      }
   }

   /**
    * Queues the changelog copy as a SyncChangelogs activity on the shared service. The activity
    * entity is named after the resource UUID, and the id, recipe and both shard names travel in
    * one serializable parameter under the key SyncChangelogsParameter.
    */
   private void scheduleChangelogSync(String id, HisResourceSyncState.Recipe syncRecipe,
                                      String sourceShardName, String destShardName) {
      logger.info("scheduleChangelogSync: resource {} generations {}..{}, from {} to {}",
            id, syncRecipe.getFromGenerationId(), syncRecipe.getToGenerationId(),
            sourceShardName, destShardName);
      ActivityDefinition mergeActivity = SyncChangelogsActivity.getActivity(activityService);
      ActivityEntity activityEntity = new ActivityEntity("SyncChangelogs-" + id);
      // One entry only, hence the initial capacity of 1.
      Map<String, Serializable> args = new HashMap<>(1);
      args.put("SyncChangelogsParameter",
            new SyncChangelogsActivity.SyncChangelogsParameters(id, syncRecipe, sourceShardName, destShardName));

      ActivityExecutionArguments activityArgs = new ActivityExecutionArguments(args);
      activityService.execute(mergeActivity, activityEntity, activityArgs);
   }

   // the data service viewed through its XDB-specific interface
   private IHistoricalDataServiceXdb getInventoryDataService() {
      // Throws ClassCastException if the base class's data service does not implement
      // IHistoricalDataServiceXdb.
      return (IHistoricalDataServiceXdb)getDataService();
   }
}
