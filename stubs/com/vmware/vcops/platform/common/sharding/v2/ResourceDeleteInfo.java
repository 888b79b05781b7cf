// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.platform.common.sharding.v2;

import java.io.Serializable;

/**
 * A resource queued on a shard for deletion, or for purging its data older than the given times
 * (a time below 0 means that kind of data is not purged).
 */
public class ResourceDeleteInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String shardName;
    private int resourceId;
    private long metricPurgeStartTime = -1L;
    private long metricPurgeEndTime = -1L;
    private long alertPurgeTime = -1L;
    private long hisPurgeTime = -1L;
    private long insertTime;

    public ResourceDeleteInfo() {
    }

    public String getShardName() {
        return shardName;
    }

    public void setShardName(String shardName) {
        this.shardName = shardName;
    }

    public int getResourceId() {
        return resourceId;
    }

    public void setResourceId(int resourceId) {
        this.resourceId = resourceId;
    }

    public long getMetricPurgeStartTime() {
        return metricPurgeStartTime;
    }

    public void setMetricPurgeStartTime(long metricPurgeStartTime) {
        this.metricPurgeStartTime = metricPurgeStartTime;
    }

    public long getMetricPurgeEndTime() {
        return metricPurgeEndTime;
    }

    public void setMetricPurgeEndTime(long metricPurgeEndTime) {
        this.metricPurgeEndTime = metricPurgeEndTime;
    }

    public long getAlertPurgeTime() {
        return alertPurgeTime;
    }

    public void setAlertPurgeTime(long alertPurgeTime) {
        this.alertPurgeTime = alertPurgeTime;
    }

    public long getHisPurgeTime() {
        return hisPurgeTime;
    }

    public void setHisPurgeTime(long hisPurgeTime) {
        this.hisPurgeTime = hisPurgeTime;
    }

    public long getInsertTime() {
        return insertTime;
    }

    public void setInsertTime(long insertTime) {
        this.insertTime = insertTime;
    }

    /** True for a purge of old data (some purge time set), false for a whole deletion. */
    public boolean isPurge() {
        return metricPurgeStartTime >= 0 || metricPurgeEndTime >= 0 || alertPurgeTime >= 0 || hisPurgeTime >= 0;
    }

    @Override
    public String toString() {
        return "ResourceDeleteInfo[shard=" + shardName + ", resource=" + resourceId + ", purge=" + isPurge() + "]";
    }
}
