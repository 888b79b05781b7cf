/*
 * Maps one resource_deletion row, read by column name, into a new ResourceDeleteInfo for the SQL
 * DAO's queries.
 */
package com.vmware.statsplatform.persistence.impl;

import com.vmware.vcops.platform.common.sharding.v2.ResourceDeleteInfo;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

public class ResourceDeletionRowMapper implements RowMapper<ResourceDeleteInfo> {
   @Override
   public ResourceDeleteInfo mapRow(ResultSet rs, int rowNum) throws SQLException {
      ResourceDeleteInfo info = new ResourceDeleteInfo();

      info.setShardName(rs.getString("shardname"));
      info.setResourceId(rs.getInt("resourceid"));
      // ResultSet.getLong returns 0 for SQL NULL, so a NULL purge or insert time comes back as 0
      // rather than the -1 the deletion service uses for unset.
      info.setMetricPurgeStartTime(rs.getLong("metric_purge_starttime"));
      info.setMetricPurgeEndTime(rs.getLong("metric_purge_endtime"));
      info.setInsertTime(rs.getLong("insert_time"));
      info.setAlertPurgeTime(rs.getLong("alert_purgetime"));
      info.setHisPurgeTime(rs.getLong("his_purgetime"));
      return info;
   }

}
