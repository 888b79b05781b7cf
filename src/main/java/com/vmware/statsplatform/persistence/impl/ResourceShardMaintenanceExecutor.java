package com.vmware.statsplatform.persistence.impl;

import com.integrien.alive.common.util.CustomLogLevel;
import com.integrien.alive.common.util.Pair;
import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.cache.ResourceDataCachingService;
import com.vmware.statsplatform.persistence.his.IHisShardClient;
import com.vmware.vcops.platform.api.model.common.result.Shards;
import com.vmware.vcops.platform.common.ResourceShardState;
import com.vmware.vcops.platform.common.sharding.IResourceShardNameCache;
import com.vmware.vcops.platform.common.sharding.ShardState;
import com.vmware.vcops.platform.common.sharding.ShardingGemfireFunctionExecutor;
import com.vmware.vcops.platform.common.sharding.ShardingManager;
import com.vmware.vcops.platform.gemfire.GemfireProperties;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.apache.log4j.Logger;

/**
 * Use this class to perform some maintenance operations to resource data.
 */
public class ResourceShardMaintenanceExecutor {
   /**
    * Logger.
    */
   private static final Logger logger = Logger.getLogger(ResourceShardMaintenanceExecutor.class);

   /**
    * A single worker thread means fix tasks never overlap, so each one can drain the pending set
    * without racing another task.
    */
   private ExecutorService maintenanceExecutor = Executors.newSingleThreadExecutor(new NamedThreadFactory());

   private Set<Integer> resourcesToFix = new HashSet<Integer>();

   private static ResourceShardMaintenanceExecutor instance = new ResourceShardMaintenanceExecutor();

   public static ResourceShardMaintenanceExecutor getInstance() {
      return instance;
   }

   public static void stop() {
      if (instance != null) {
         try {
            // Interrupts a running task and drops queued ones. Ids already in resourcesToFix stay
            // there.
            instance.maintenanceExecutor.shutdownNow();
         } catch (Exception e) {
            logger.error("Exception thrown in stopping ResourceShardMaintenanceExecutor:", e);
         }
      }
   }

   private static class NamedThreadFactory implements ThreadFactory {
      @Override
      public Thread newThread(Runnable r) {
         return new Thread(r, "ResourceShardMaintenanceExecutor");
      }
   }

   //make it a singleton, only need one runner to take care of all pending tasks in all run
   private ResourceShardMaintenanceExecutor() {
   }

   /**
    * Adds the resource to the pending set and queues a {@link FixResourceShardMappingTask}.
    *
    * @param resourceId: represents the bad resources that needs fix
    */
   public void submit(Integer resourceId) {
      if (resourceId != null) {
         synchronized (resourcesToFix) {
            resourcesToFix.add(resourceId);
         }
         // Every submit queues a task, even if one is already waiting. The first task to run
         // drains the whole set, and later ones find it empty and return at once.
         maintenanceExecutor.execute(new FixResourceShardMappingTask());
      }
   }

   /**
    * This task goes through the set of bad resources, and attempts to fix them. At the end of the
    * run, it will put all the unfixed resources in instances's set, so that later tasks will have
    * try to fix them.
    *
    */
   private class FixResourceShardMappingTask implements Runnable {

      @Override
      public void run() {
         Set<Integer> resources = null;
         synchronized (resourcesToFix) {
            if (resourcesToFix.isEmpty()) {
               return;
            }
            // Copy and clear under the lock, so ids submitted while this run works land in the
            // fresh set and are not lost.
            resources = new HashSet<Integer>(resourcesToFix);
            resourcesToFix.clear();
         }
         long time = System.currentTimeMillis();
         int total = resources.size();
         logger.log(CustomLogLevel.information, "ResourceShardMaintenanceExecutor: Fixing " + total
                 + " resources with timestamp :" + time);

         try {
            // get beans first
            IResourceShardNameCache resourceShardNameCache = SpringService.getInstance().getBean(
                    "resourceShardNameCache", IResourceShardNameCache.class);
            ResourceDataCachingService resourceDataCachingService = SpringService.getInstance().getBean(
                    "resourceDataCachingService", ResourceDataCachingService.class);

            // the resources to fix and actual resourceIds in central could become out of sync.
            // I.E:
            //    Resource is deleted from central, but still in UI cache
            //    Central has a DB exception while adding a shardmapping entry
            // To solve above problems,
            //   - we check central for the resourceid
            //   - if the mapping is missing (including insert attempt failed previously), we check db, and use existing record
            // This will make sure we fix existing valid bad resources,
            // and also we dont fix invalid bad resources
            Iterator<Integer> iterator = resources.iterator();
            while (iterator.hasNext()) {
               Integer resourceId = iterator.next();
               try {
                  if (resourceId != null) {
                     if (resourceShardNameCache.containsKey(resourceId)) {
                        iterator.remove();
                        continue;
                     }
                     if (resourceDataCachingService.fetchById(resourceId) == null) {
                        logger.warn("resource " + resourceId
                                + " not found in central db, skipping the resource shard mapping fix");
                        iterator.remove();
                        continue;
                     }

                     // if a mapping entry is there in db, use it
                     ResourceShardMapping existingMapping = (ResourceShardMapping) resourceShardNameCache
                             .getShardMappingFromDB(resourceId);
                     // With no DB record, the id stays in resources and gets a newly chosen
                     // mapping in the second pass.
                     if (existingMapping != null) {
                        logger.info("find record in db, adding " + resourceId + " to " + existingMapping.getShardList());
                        resourceShardNameCache.insertIfAbsent(resourceId, existingMapping.getShardList(), true);
                        iterator.remove();
                     }
                  } else {
                     iterator.remove();
                  }
               } catch (Exception e) {
                  // A failed id stays in resources, so the second pass still tries it.
                  logger.error("failed to fix resource shard mapping for resource: " + resourceId, e);
               }
            }
            if (resources.isEmpty()) {
               return;
            }

            // after this point, we need to check whether all the shards have shown up,
            // we normally supposed to get a fullset, but sometimes people may restart shards in the middle.
            // so better check one more time after all repair attempts
            ShardingManager shardManager = ShardingManager.getShardingManager();
            // Returning here keeps every id still in resources, and the finally block re-queues
            // them.
            if (!shardManager.areAllShardsRunning(null)) {
               logger.warn("not all shards have shown up yet, giving up for this time");
               return;
            }

            logger.info("all shards are runnning, fixing resource shard mapping");
            List<ResourceShardState> availableShards = getAvailableShards();
            if (availableShards.isEmpty()) {
               logger.error("No available shards to bind");
               return;
            }

            // Use the last write times known to the sharded HIS stores and pick the top N most
            // recent shards for each resource. This is by no means perfect, but just gives us the
            // best bits possible.
            IHisShardClient hisShardClient = SpringService.getBean(SpringService.Beans.DataService.HIS_SHARDING_CLIENT,
                    IHisShardClient.class);
            // A null result counts as "no history", so every remaining resource falls back to
            // random shards.
            Map<Integer, Map<String, Long>> shardingInfo = hisShardClient.getShardingInfoForResources(resources);
            if (shardingInfo == null) {
               shardingInfo = Collections.emptyMap();
            }

            // time to fix
            int targetCount = GemfireProperties.getLoadedProperties().getShardRedundancyLevel() + 1;
            iterator = resources.iterator();
            while (iterator.hasNext()) {
               // The id cannot be null here, because the first pass removed null ids before
               // unboxing.
               int resourceId = iterator.next();
               try {
                  // find shards from his kvstore
                  Map<String, Long> hisState = shardingInfo.get(resourceId);
                  if (hisState == null) {
                     hisState = Collections.emptyMap();
                  }
                  // re-check, by this time the item could be added
                  if (resourceShardNameCache.containsKey(resourceId)) {
                     iterator.remove();
                     continue;
                  }

                  int count = hisState.size();
                  List<ResourceShardState> shardsToAdd = new ArrayList<ResourceShardState>();
                  if (count > 0) {
                     // When HIS knows no more than targetCount shards, all of them are used, even
                     // if there are fewer than targetCount. The list is not padded with random
                     // shards.
                     if (count <= targetCount) {
                        for (String shardId : hisState.keySet()) {
                           ResourceShardState newEntry =
                              new ResourceShardState(shardId, ResourceShardState.State.NONE);
                           shardsToAdd.add(newEntry);
                        }
                     } else {
                        // sort based on time stamp
                        @SuppressWarnings("unchecked")
                        Pair<String, Long>[] sortedPairs = new Pair[hisState.size()];
                        int index = 0;
                        for (String shardId : hisState.keySet()) {
                           sortedPairs[index++] = new Pair<String, Long>(shardId, hisState.get(shardId));
                        }
                        Arrays.sort(sortedPairs, new Comparator<Pair<String, Long>>() {
                           @Override
                           public int compare(Pair<String, Long> o1, Pair<String, Long> o2) {
                              // Sorts by last write time, newest first. For example, with {a:100,
                              // b:300, c:200} and targetCount 2, b and c are chosen.
                              return o2.getsecond().compareTo(o1.getsecond());
                           }
                        });
                        // get the latest N shards
                        for (int k = 0; k < targetCount; k++) {
                           ResourceShardState newEntry = new ResourceShardState(
                                   sortedPairs[k].getfirst(), ResourceShardState.State.NONE);
                           shardsToAdd.add(newEntry);
                        }
                     }
                  } else {
                     // fall back
                     assignRandomShards(availableShards, targetCount, shardsToAdd);
                  }
                  logger.info("adding " + resourceId + " to " + shardsToAdd);
                  resourceShardNameCache.insertIfAbsent(resourceId, shardsToAdd, false);
                  iterator.remove();
               } catch (Exception e) {
                  logger.error("failed to fix resource shard mapping for resource: " + resourceId, e);
               }
            }
         } catch (Exception e) {
            logger.error("Exception thrown in FixResourceShardMappingTask:", e);
            return;
         } finally {
            // the unfixed bad resources will be put back to instances resourcesToFix set.
            synchronized (resourcesToFix) {
               // Whatever is still in resources goes back into the pending set, even after an
               // early return or an exception. No new task is queued here, so those ids wait for
               // the next submit.
               resourcesToFix.addAll(resources);
            }
         }
         // Counts resources fixed in this run. It is not logged after an early return or a caught
         // exception.
         logger.log(
                 CustomLogLevel.information,
                 "ResourceShardMaintenanceExecutor: Time take to fix " + (total - resources.size())
                         + " resources is :" + (System.currentTimeMillis() - time));
      }
   }

   /**
    * Returns a list of ResourceShardState for the running shards that are not shutting down
    */
   private List<ResourceShardState> getAvailableShards() {
      ShardingGemfireFunctionExecutor shardClient = ShardingGemfireFunctionExecutor.getGemfireFunctionExecutor();
      Shards upShards = shardClient.getUpShards();
      List<ResourceShardState> availableShards = new ArrayList<ResourceShardState>();
      if (upShards.anyFailure()) {
         logger.error(upShards.formatErrorMessage("Failed to get running shards: "));
         return availableShards;
      } else {
         List<Shards.Shard> shardList = upShards.getShards();
         if (shardList != null) {
            for (Shards.Shard shard : shardList) {
               ShardState shardState = shardClient.getShardState(shard.name).getShardState();
               if (shardState.getState() != ShardState.State.SHUTTING_DOWN) {
                  ResourceShardState newEntry = new ResourceShardState(shard.name, ResourceShardState.State.NONE);
                  availableShards.add(newEntry);
               }
            }
         }
      }
      return availableShards;
   }

   /**
    * Randomly tries to assign some shards to a resource, to as much as count shards
    */
   private void assignRandomShards(List<ResourceShardState> availableShards, int count, List<ResourceShardState> shardsToAdd) {
      // Shuffles the caller's list in place. Removing shards and names already in shardsToAdd are
      // skipped. At most count entries are added, and fewer if not enough shards qualify.
      Set<String> set = ShardingManager.getShardingManager().getRemovingShards();
      Collections.shuffle(availableShards);
      int k = count;
      for (ResourceShardState element : availableShards) {
         if ((set != null) && set.contains(element.getShardName())) {
            continue;
         }
         if (k <= 0) {
            break;
         }
         boolean assigned = false;
         for (ResourceShardState shard : shardsToAdd) {
            if (shard.getShardName().equals(element.getShardName())) {
               assigned = true;
               break;
            }
         }
         if (!assigned) {
            shardsToAdd.add(element);
            k--;
         }
      }
   }
}
