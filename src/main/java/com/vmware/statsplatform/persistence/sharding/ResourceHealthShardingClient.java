/*
 * Builds the local resource-health snapshot for one resource and time window, used by the
 * sync-support server when diffing against a remote node. It implements
 * IResourceHealthDataService, but nearly all of those methods throw. The real data service is
 * looked up lazily from SpringService, and both getSyncState and getDataService trigger that
 * lookup before reading the field.
 */
package com.vmware.statsplatform.persistence.sharding;

import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.alarm.IEmbeddedAbstractDataService;
import com.vmware.statsplatform.persistence.alert.IResourceHealthDataService;
import com.vmware.statsplatform.persistence.alert.ResourceHealthData;
import com.vmware.vcops.platform.common.ObjectType;
import com.vmware.vcops.platform.common.XDBDocumentID;
import com.vmware.vcops.platform.common.sharding.ShardingGemfireFunctionExecutor;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang.Validate;
import org.apache.log4j.Logger;

public class ResourceHealthShardingClient extends EmbeddedShardingClient<ResourceHealthData> implements IResourceHealthDataService {

   protected static final Logger logger = Logger.getLogger(ResourceHealthShardingClient.class);
   private IResourceHealthDataService resourceHealthDataService;

   public ResourceHealthShardingClient() {
      // Hands the superclass the resource-health shard-server and sync-support-server interface
      // types.
      super(ResourceHealthShardServerInterface.class, ResourceHealthShardingSupportServerInterface.class);
   }

   /**
    * The first null check lets calls skip the lock once the field is set. The second check, inside
    * the lock, stops a thread that waited on the lock from fetching the bean again.
    */
   private void init() {
      if (resourceHealthDataService != null) {
         return;
      }
      synchronized (this) {
         if (resourceHealthDataService == null) {
            resourceHealthDataService = (IResourceHealthDataService) SpringService.getInstance().getBean(SpringService.Beans.DataService.RESOURCE_HEALTH);
         }
      }
   }

   @Override
   protected int getResourceId(final ResourceHealthData data) {
      // Converts the record's alerting resource ID into the internal resource ID through the
      // sharding executor.
      return ShardingGemfireFunctionExecutor.getInternalResourceId(data.getAlertingResourceID());
   }

   @Override
   protected IEmbeddedAbstractDataService<ResourceHealthData> getDataService() {
      init();
      return resourceHealthDataService;
   }

   @Override
   protected ObjectType getObjectType() {
      return ObjectType.RESOURCE_HEALTH_HISTORY;
   }

   @Override
   public ShardSyncState getSyncState(Integer resourceId, long startTime, long endTime) {
      // init must run first because the window query below reads resourceHealthDataService
      // directly rather than through getDataService.
      init();
      Validate.notNull(resourceId, "resourceId cannot be null");
      long now = System.currentTimeMillis();
      // The window start is never later than now minus 30 days.
      long startTimeCapped = Math.min(now - START_TIME_CAP, startTime);

      if (logger.isDebugEnabled()){
         logger.debug("getting sync state for resource=" + resourceId + " [" + startTimeCapped + ", " + endTime + "]");
      }
      // The snapshot carries the widened window, not the one asked for. A startTime of one hour
      // ago becomes now - START_TIME_CAP, while a startTime already earlier than that is kept as
      // given.
      ResourceHealthSyncState results = new ResourceHealthSyncState(resourceId, startTimeCapped, endTime);

      // Each record found in the widened window is added to the snapshot, which is what
      // compareSyncStates diffs against the remote node's snapshot.
      List<ResourceHealthData> resourceHealthes = resourceHealthDataService.getResourceHealthDataInWindow(resourceId, startTimeCapped, endTime);
      results.addResourceHealthes(resourceHealthes);

      return results;
   }

   /************
    *    Methods below are not to be used.
    */

   @Override
   public void updateIfNewer(final ResourceHealthData object) {
      // Writes on a node go through a support server's apply, which calls updateIfNewer on its
      // data service. Calling it on this client always throws.
      throw new RuntimeException("updateIfNewer not supported across shards");
   }

   @Override
   public List<ResourceHealthData> fetchByUuid(final Collection<UUID> ids, final ObjectType obj) {
      throw new RuntimeException("fetchByUuid not supported across shards");
   }

   @Override
   public List<ResourceHealthData> fetchByUuidPrimaryAndRedundant(final Collection<UUID> ids, final ObjectType obj) {
      throw new RuntimeException("fetchByUuidPrimaryAndRedundant not supported across shards");
   }

   /**
    * Merged resource-health records need no per-resource adjustment, so the list is left
    * unchanged.
    */
   @Override
   protected void updateDataForMerge(final List<ResourceHealthData> data, final int resourceId) {
      //nothing to update
   }

   @Override
   public List<ResourceHealthData> getResourceHealthDataInWindow(final Integer resourceId, final long start,
                                                                 final long end) {
      throw new RuntimeException("getResourceHealthDataInWindow not supported across shards");
   }

   @Override
   public List<UUID> getByResourceId(final Integer resourceId) {
      throw new RuntimeException("getByResourceId not supported across shards");
   }

   @Override
   public int truncateByResource(final Integer resourceId) {
      throw new RuntimeException("truncateByResource not supported across shards");
   }

   @Override
   public List<XDBDocumentID> getDocIdByResourceId(final Integer id) {
      // Unlike the other stubs this returns null instead of throwing, so callers get no document
      // IDs rather than an exception.
      return null;
   }
}
