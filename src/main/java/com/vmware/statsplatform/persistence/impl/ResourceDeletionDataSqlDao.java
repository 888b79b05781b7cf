/*
 * Stores and reads the resource deletion queue in the resource_deletion table through Spring's
 * JdbcTemplate, with one SQL statement per operation. Rows are keyed by shard name and resource
 * id. ResourceDeletionRowMapper turns selected rows back into ResourceDeleteInfo objects.
 */
package com.vmware.statsplatform.persistence.impl;

import com.vmware.vcops.platform.common.sharding.v2.IResourceDeletionDataDao;
import com.vmware.vcops.platform.common.sharding.v2.ResourceDeleteInfo;

import java.util.List;

import org.apache.log4j.Logger;

public class ResourceDeletionDataSqlDao extends BasicSqlDao implements
      IResourceDeletionDataDao {
   private static final Logger logger = Logger.getLogger(ResourceDeletionDataSqlDao.class);
   /**
    * Placeholder order must match the argument array in insert: shard, resource id, metric start,
    * metric end, alert, his, insert time.
    */
   private static final String Q_INSERT =
         "insert into "
               + "resource_deletion(shardname, resourceid, metric_purge_starttime, "
               + "metric_purge_endtime, alert_purgetime, his_purgetime, insert_time) "
               + "values (?,?,?,?,?,?,?)";
   /**
    * The SET values come first and the shard and resource key last, matching the argument array
    * built in update.
    */
   private static final String Q_UPDATE = "update resource_deletion set "
         + "metric_purge_starttime = ?, metric_purge_endtime = ?, alert_purgetime = ?, "
         + "his_purgetime = ?, insert_time = ? "
         + "where shardname = ? and resourceid = ?";
   private static final String Q_DELETE =
         "delete from resource_deletion where shardname = ? and resourceid = ?";
   private static final String Q_QUERY_BY_PK =
         "select shardname, resourceid, metric_purge_starttime, metric_purge_endtime, "
               + "alert_purgetime, his_purgetime, insert_time from resource_deletion "
               + "where shardname = ? and resourceid = ?";
   /**
    * Returns at most QUERY_BY_SHARD_LIMIT rows of one shard, oldest insert_time first, so repeated
    * polling sees the earliest queued entries before later ones.
    */
   private static final String Q_QUERY_BY_SHARD = "select shardname, resourceid, "
         + "metric_purge_starttime, metric_purge_endtime, alert_purgetime, his_purgetime, insert_time "
         + "from resource_deletion where shardname = ? " + "order by insert_time asc limit "
         + QUERY_BY_SHARD_LIMIT;
   /**
    * Deletes with no WHERE clause, which empties the queue for every shard.
    */
   private static final String Q_TRUNCATE = "delete from resource_deletion";

   @Override
   public void insert(ResourceDeleteInfo info) {
      getJdbcTemplate().update(
            Q_INSERT,
            new Object[] { info.getShardName(), info.getResourceId(), info.getMetricPurgeStartTime(),
                  info.getMetricPurgeEndTime(), info.getAlertPurgeTime(), info.getHisPurgeTime(), info.getInsertTime() });
   }

   @Override
   public void update(ResourceDeleteInfo info) {
      // If no row matches the shard and resource id, the statement changes nothing and raises no
      // error; the affected row count is ignored.
      getJdbcTemplate().update(
            Q_UPDATE,
            new Object[] { info.getMetricPurgeStartTime(), info.getMetricPurgeEndTime(), info.getAlertPurgeTime(), info.getHisPurgeTime(),
                  info.getInsertTime(), info.getShardName(), info.getResourceId() });
   }

   @Override
   public void delete(String shardName, int resourceId) {
      getJdbcTemplate().update(Q_DELETE, new Object[] { shardName, resourceId });
   }

   @Override
   public List<ResourceDeleteInfo> query(String shardName) {
      List<ResourceDeleteInfo> resourceDeletionList =
            getJdbcTemplate().query(Q_QUERY_BY_SHARD, new Object[] { shardName },
                  new ResourceDeletionRowMapper());
      return resourceDeletionList;
   }

   @Override
   public ResourceDeleteInfo find(String shardName, int resourceId) {
      // Returns the first row that matches shard and resource id, or null when the query finds
      // none.
      List<ResourceDeleteInfo> resourceDeletionList =
            getJdbcTemplate().query(Q_QUERY_BY_PK,
                  new Object[] { shardName, resourceId }, new ResourceDeletionRowMapper());
      if (resourceDeletionList != null && !resourceDeletionList.isEmpty()) {
         return resourceDeletionList.get(0);
      } else {
         return null;
      }
   }

   @Override
   public void truncate() {
      getJdbcTemplate().update(Q_TRUNCATE);
   }

}
