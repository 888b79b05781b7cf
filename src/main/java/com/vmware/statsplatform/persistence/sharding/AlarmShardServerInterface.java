/*
 * Declares what a shard holding AlarmData objects offers on top of the generic embedded shard
 * contract: querying, fetching active, cancelled or time-bounded alarms, counting and ranking
 * resources by their alarms, inserting, cancelling, deleting, and moving alarms between resources.
 * Several lookups come in pairs, one keyed by XDBDocumentID and one by an integer resource id.
 * Reads return their data inside a Result, and several writes that return no data give a
 * PlatformResult.
 */
package com.vmware.statsplatform.persistence.sharding;

import com.integrien.alive.common.adapter3.MetricKey;
import com.vmware.statsplatform.persistence.alarm.AlarmData;
import com.vmware.statsplatform.persistence.alarm.AlarmSearchResult;
import com.vmware.statsplatform.persistence.impl.SimpleAlarmQuerySpec;
import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.api.model.alarm.ResourceAlarmCount;
import com.vmware.vcops.platform.api.model.alarm.ResourceAlarmDuration;
import com.vmware.vcops.platform.api.model.alarm.dataobject.AlarmResourceTuple;
import com.vmware.vcops.platform.api.model.alarm.query.AlarmQuerySpec;
import com.vmware.vcops.platform.api.model.common.result.Result;
import com.vmware.vcops.platform.common.XDBDocumentID;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

/**
 * Interface used to access {@code AlarmData} object shards.
 *
 */
public interface AlarmShardServerInterface
   extends EmbeddedShardServerInterface<AlarmData> {

   /**
    * Two query entry points, a full AlarmQuerySpec and a SimpleAlarmQuerySpec, both yielding an
    * AlarmSearchResult.
    */
   public Result<AlarmSearchResult> queryAlarms(AlarmQuerySpec querySpec);

   public Result<AlarmSearchResult> queryAlarms(SimpleAlarmQuerySpec simpleQuerySpec);

   /**
    * Level, type and showSuppressed narrow the active alarms of one resource; showSuppressed is a
    * Boolean object, so callers can pass null.
    */
   public Result<List<AlarmData>> getActiveAlarms(XDBDocumentID resourceId,
         int level, int type, Boolean showSuppressed);

   public Result<List<AlarmData>> getActiveAlarms(Integer resourceIdInt,
         int level, int type, Boolean showSuppressed);


   /**
    * Returns a single AlarmData for a resource, alarm type, metric key and definition id at the
    * given UTC time in milliseconds.
    */
   public Result<AlarmData> getActiveAlarmCancelOthers(Integer resourceIdInt,
         int alarmType, MetricKey key, int defId, long timeMillisUTC);

   public Result<AlarmData> getActiveAlarmCancelOthers(XDBDocumentID resourceId,
         int alarmType, MetricKey key, int defId, long timeMillisUTC);

   /**
    * Start and end bound the period as long values for one resource.
    */
   public Result<List<AlarmData>> getAlarmsBetween(XDBDocumentID resourceId, long start, long end);

   public Result<List<AlarmData>> getAlarmsBetween(Integer resourceIdInt, long start, long end);

   /**
    * Takes a cutoff time, like deleteCanceledAlarms, which returns a count rather than the alarms.
    */
   public Result<List<AlarmData>> getCanceledAlarms(long cutOffTime);

   public PlatformResult truncate();

   public Result<List<AlarmData>> getAlarms(Collection<UUID> alarmIds);

   public Result<List<AlarmData>> getAllActiveAlarms( Collection<Integer> intResourceIds, Collection<Integer> typeIds);

   public Result<Integer> deleteCanceledAlarms(long cutoff);

   public Result<List<AlarmData>> getAlarmsByResourceIDs(Collection<Integer> intResourceIDs, Collection<AlarmResourceTuple> resourceKinds);

   /**
    * topN caps how many resources are returned.
    */
   public Result<List<ResourceAlarmCount>> getTopNResourcesForActiveAlarms(Collection<Integer> intResourceIDs, int topN);

   public Result<List<ResourceAlarmDuration>> getTopNResourceAlarmDuration(Collection<Integer> resourceIds, Long minTime, Long maxTime, MetricKey metricKey, int topN);

   /**
    * Returns the count of active alarms for the shard.
    *
    * @return the count of active alarms for the shard.
    */
   public Result<Integer> getActiveAlarmCount(Collection<Integer> resourceIds);

   /**
    * Insert alarms in the collection, but don't worry about updating
    * existing alarms
    *
    * @param alarms The alarms to insert.
    * @param batchSize The batch size with which to insert the alarms.
    */
   Result<List<XDBDocumentID>> insert(int batchSize, List<AlarmData> alarms);

   /**
    * Takes an explicit clear time, while the variant below takes none; both identify alarms by the
    * resource id and alarm UUID in AlarmCancelInfo.
    */
   public PlatformResult cancelAlarms(long clearTime, List<AlarmCancelInfo> alarms);

   public PlatformResult cancelAlarmsUsingUpdateTime(List<AlarmCancelInfo> alarms);

   public PlatformResult cancelForMerge(int newResourceId);

   /**
    * Source and target resources are given as int ids; copyAndUpdateResource also takes a
    * destination UUID as a string.
    */
   public PlatformResult updateByResource(int fromResourceId, int toResourceId);

   public PlatformResult insertIfNotExist(Collection<AlarmData> copies);

   public PlatformResult copyAndUpdateResource(int fromResourceId, int toResourceId, String destUUID);
}
