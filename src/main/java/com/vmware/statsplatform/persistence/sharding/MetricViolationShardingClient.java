/*
 * Builds the local resource-health... wait, this is the metric-violation client: it builds the
 * local sync snapshot of metric violations for one resource and time window, used by the
 * sync-support server when diffing against a remote node. It implements
 * IMetricViolationDataService, but nearly all of those methods throw. The real data service is
 * looked up lazily from SpringService, and both getSyncState and getDataService trigger that
 * lookup before reading the field.
 */
package com.vmware.statsplatform.persistence.sharding;

import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.alarm.IEmbeddedAbstractDataService;
import com.vmware.statsplatform.persistence.alert.IMetricViolationDataService;
import com.vmware.statsplatform.persistence.alert.MetricViolationData;
import com.vmware.vcops.platform.common.ObjectType;
import com.vmware.vcops.platform.common.XDBDocumentID;
import com.vmware.vcops.platform.common.sharding.ShardingGemfireFunctionExecutor;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang.Validate;
import org.apache.log4j.Logger;

public class MetricViolationShardingClient extends EmbeddedShardingClient<MetricViolationData> implements IMetricViolationDataService {

   protected static final Logger logger = Logger.getLogger(MetricViolationShardingClient.class);
   private IMetricViolationDataService metricViolationDataService;

   public MetricViolationShardingClient() {
      // Hands the superclass the metric-violation shard-server and sync-support-server interface
      // types.
      super(MetricViolationShardServerInterface.class, MetricViolationShardingSupportServerInterface.class);
   }

   /**
    * The first null check lets calls skip the lock once the field is set. The second check, inside
    * the lock, stops a thread that waited on the lock from fetching the bean again.
    */
   private void init() {
      if (metricViolationDataService != null) {
         return;
      }
      synchronized (this) {
         if (metricViolationDataService == null) {
            metricViolationDataService = (IMetricViolationDataService) SpringService.getInstance().getBean(SpringService.Beans.DataService.METRIC_VIOLATION);
         }
      }
   }

   @Override
   protected int getResourceId(final MetricViolationData data) {
      // Converts the violation's alerting resource ID into the internal resource ID through the
      // sharding executor.
      return ShardingGemfireFunctionExecutor.getInternalResourceId(data.getAlertingResourceID());
   }

   @Override
   protected IEmbeddedAbstractDataService<MetricViolationData> getDataService() {
      init();
      return metricViolationDataService;
   }

   @Override
   protected ObjectType getObjectType() {
      return ObjectType.METRIC_VIOLATION_HISTORY;
   }

   @Override
   public ShardSyncState getSyncState(Integer resourceId, long startTime, long endTime) {
      // init must run first because the window query below reads metricViolationDataService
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
      MetricViolationSyncState results = new MetricViolationSyncState(resourceId, startTimeCapped, endTime);

      // Each violation in the window becomes one entry keyed by its ID with its stored time, which
      // is the form compareSyncStates diffs against the remote node's snapshot.
      List<MetricViolationData> metricViolations = metricViolationDataService.getMetricViolationInWindow(resourceId, startTimeCapped, endTime);
      results.addMetricViolations(metricViolations);

      return results;
   }

   /************
    *    Methods below are not to be used.
    */

   @Override
   public void updateIfNewer(final MetricViolationData object) {
      // Writes on a node go through the support server's apply, which calls updateIfNewer on the
      // real data service. Calling it on this client always throws.
      throw new RuntimeException("updateIfNewer not supported across shards");
   }

   @Override
   public List<MetricViolationData> fetchByUuid(final Collection<UUID> ids, final ObjectType obj) {
      throw new RuntimeException("fetchByUuid not supported across shards");
   }

   @Override
   public List<MetricViolationData> fetchByUuidPrimaryAndRedundant(final Collection<UUID> ids, final ObjectType obj) {
      throw new RuntimeException("fetchByUuidPrimaryAndRedundant not supported across shards");
   }

   /**
    * Merged violations need no per-resource adjustment, so the list is left unchanged.
    */
   @Override
   protected void updateDataForMerge(final List<MetricViolationData> data, final int resourceId) {
      //nothing to update
   }

   @Override
   public List<MetricViolationData> getMetricViolationInWindow(final Integer resourceId, final long start,
                                                               final long end) {
      throw new RuntimeException("getMetricViolationInWindow not supported across shards");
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
