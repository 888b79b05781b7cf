/*
 * Keeps a per-shard queue of resources waiting for deletion or old-data purge. It checks each
 * request, then reads and writes rows through the injected IResourceDeletionDataDao. Each public
 * method runs in its own Spring transaction (REQUIRES_NEW), so a queue change commits or rolls
 * back apart from any transaction the caller holds. Queuing looks up the row by shard name and
 * resource id, then inserts or updates it. The insert time stamped here sets the order in which
 * the DAO later lists queued rows.
 */
package com.vmware.statsplatform.persistence.impl;

import com.vmware.vcops.platform.common.sharding.v2.IResourceDeletionDataDao;
import com.vmware.vcops.platform.common.sharding.v2.IResourceDeletionDataService;
import com.vmware.vcops.platform.common.sharding.v2.ResourceDeleteInfo;

import java.util.Collections;
import java.util.List;

import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

public class ResourceDeletionDataServiceSqlImpl extends BasicSqlService implements
      IResourceDeletionDataService {

   private final IResourceDeletionDataDao dao;

   public ResourceDeletionDataServiceSqlImpl(IResourceDeletionDataDao dao) {
      this.dao = dao;
   }

   @Override
   @Transactional(readOnly = false, propagation = Propagation.REQUIRES_NEW)
   public boolean queueResourceForDeletion(ResourceDeleteInfo data) {
      // For a non-purge request only null data or a missing shard name fail, because validation
      // stops after the shard name check.
      if (!validateResourceToDelete(data, false)) {
         return false;
      }
      // -1 marks each purge time as unset, so a deletion entry carries no purge window.
      data.setAlertPurgeTime(-1L);
      data.setMetricPurgeStartTime(-1L);
      data.setMetricPurgeEndTime(-1L);
      data.setHisPurgeTime(-1L);
      data.setInsertTime(System.currentTimeMillis());
      
      ResourceDeleteInfo dataInDb = dao.find(data.getShardName(), data.getResourceId());
      // An existing row is overwritten only when its isPurge() is true; otherwise the stored row
      // is left as it is and the call still returns true.
      if (dataInDb == null) {
         dao.insert(data);
      } else if(dataInDb.isPurge()) {
         dao.update(data);
      }
      return true;
   }

   @Override
   @Transactional(readOnly = false, propagation = Propagation.REQUIRES_NEW)
   public boolean queueResourceForPurgeOldData(ResourceDeleteInfo data) {
      // Purge requests must also pass the metric window checks in validateResourceToDelete.
      if (!validateResourceToDelete(data, true)) {
         return false;
      }
      data.setInsertTime(System.currentTimeMillis());
      ResourceDeleteInfo dataInDb = dao.find(data.getShardName(), data.getResourceId());
      if (dataInDb == null) {
         dao.insert(data);
      } else if(dataInDb.isPurge()) {
         // Fields unset (-1) in data keep the stored value; set fields widen the stored window:
         // earliest start, latest end, alert and his times. Example: stored 100-200, new 150-300
         // gives 100-300.
         if (data.getMetricPurgeStartTime() >= 0 && dataInDb.getMetricPurgeStartTime() >= 0) {
            data.setMetricPurgeStartTime(Math.min(data.getMetricPurgeStartTime(),
                  dataInDb.getMetricPurgeStartTime()));
         } else if (data.getMetricPurgeStartTime() < 0) {
            data.setMetricPurgeStartTime(dataInDb.getMetricPurgeStartTime());
         }
         // Math.max with an unset stored end yields the new end: a new 300 against a stored -1
         // gives 300.
         if (data.getMetricPurgeEndTime() >= 0) {
            data.setMetricPurgeEndTime(Math.max(data.getMetricPurgeEndTime(),
                  dataInDb.getMetricPurgeEndTime()));
         } else {
            data.setMetricPurgeEndTime(dataInDb.getMetricPurgeEndTime());
         }
         if (data.getAlertPurgeTime() >= 0) {
            data.setAlertPurgeTime(Math.max(data.getAlertPurgeTime(),
                  dataInDb.getAlertPurgeTime()));
         } else {
            data.setAlertPurgeTime(dataInDb.getAlertPurgeTime());
         }
         if (data.getHisPurgeTime() >= 0) {
            data.setHisPurgeTime(Math.max(data.getHisPurgeTime(), dataInDb.getHisPurgeTime()));
         } else {
            data.setHisPurgeTime(dataInDb.getHisPurgeTime());
         }
         // The merged values replace the stored row, and the fresh insertTime moves the entry
         // later in the queue order.
         dao.update(data);
      } 
      return true;
   }
   
   @Override
   @Transactional(readOnly = false, propagation = Propagation.REQUIRES_NEW)
   public boolean deQueueResourceFromDeletion(String shardName, int resourceId) {
      // false means nothing was removed, either because the shard name is missing or because no
      // row exists for that shard and resource.
      if (shardName == null || shardName.isEmpty()) {
         return false;
      }
      ResourceDeleteInfo dataInDb = dao.find(shardName, resourceId);
      if (dataInDb == null) {
         return false;
      }
      dao.delete(shardName, resourceId);
      return true;
   }

   @Override
   @Transactional(readOnly = true, propagation = Propagation.REQUIRES_NEW)
   public ResourceDeleteInfo findResourceInQueue(String shardName, int resourceId) {
      // A null or empty shard name returns null, the same as a resource that is not queued.
      if (shardName == null || shardName.isEmpty()) {
         return null;
      }
      return dao.find(shardName, resourceId);
   }

   @Override
   @Transactional(readOnly = true, propagation = Propagation.REQUIRES_NEW)
   public List<ResourceDeleteInfo> getResourcesQueued(String shardName) {
      // A missing shard name gives an immutable empty list instead of a query.
      if (shardName == null || shardName.isEmpty()) {
         return Collections.emptyList();
      }
      return dao.query(shardName);
   }

   @Override
   @Transactional(readOnly = false, propagation = Propagation.REQUIRES_NEW)
   public boolean clearQueue() {
      // Removes every queued row for all shards, not only one.
      dao.truncate();
      return true;
   }

   /**
    * Accepts any non-null info that has a shard name; purge requests also go through the time
    * checks below.
    */
   private boolean validateResourceToDelete(ResourceDeleteInfo info, boolean purge) {
      if (info == null) {
         return false;
      }
      if (info.getShardName() == null || info.getShardName().isEmpty()) {
         return false;
      }
      if (purge) {
         // A purge request is rejected when the metric start, alert and his times are all
         // negative.
         if (info.getMetricPurgeStartTime() < 0 && info.getMetricPurgeStartTime() < 0
               && info.getAlertPurgeTime() < 0 && info.getHisPurgeTime() < 0) {
            return false;
         }
         // Example: start 100 with end -1 fails here because 100 > -1, so a start without an end
         // is rejected.
         if (info.getMetricPurgeStartTime() > info.getMetricPurgeEndTime()) {
            return false;
         }
         if (info.getMetricPurgeStartTime() >= 0 && info.getMetricPurgeEndTime() >= 0) {
            return true;
         }
         if (info.getMetricPurgeEndTime() < 0 && info.getMetricPurgeStartTime() < 0) {
            return true;
         }
         // A window with an end but no start, such as start -1 and end 200, is rejected.
         if (info.getMetricPurgeEndTime() >= 0 && info.getMetricPurgeStartTime() < 0) {
            return false;
         }
         return true;
      }
      return true;
   }

}
