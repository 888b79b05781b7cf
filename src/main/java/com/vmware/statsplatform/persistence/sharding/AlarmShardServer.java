/*
 * Runs alarm calls that reach this shard on the local alarm data service bean, one method per call
 * of the shard interface. Each method hands a name and a lambda to the inherited result or run
 * helper. Value-returning calls come back as a success Result holding the service's value, or as a
 * failure Result with a message after any Exception is logged. Void calls come back as a
 * PlatformResult. The lambda defers service(), so the bean lookup itself happens inside the try.
 */
package com.vmware.statsplatform.persistence.sharding;

import com.integrien.alive.common.adapter3.MetricKey;
import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.alarm.AlarmData;
import com.vmware.statsplatform.persistence.alarm.AlarmSearchResult;
import com.vmware.statsplatform.persistence.alarm.IAlarmDataService;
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
 * Serves {@link AlarmShardingClient} calls on this shard from the local alarm data service.
 */
public class AlarmShardServer extends EmbeddedShardServer<AlarmData, IAlarmDataService>
      implements AlarmShardServerInterface {

   /**
    * Binds the ALARM data service bean and its interface type so service() resolves the alarm
    * service; the generic type ties the inherited insert, update, fetch and delete calls to
    * AlarmData.
    */
   public AlarmShardServer() {
      super(SpringService.Beans.DataService.ALARM, IAlarmDataService.class);
   }

   @Override
   public Result<AlarmSearchResult> queryAlarms(AlarmQuerySpec querySpec) {
      // The name given to result or run only labels the log entry and the failure message; both
      // queryAlarms overloads share one label, so a failure message alone does not show which spec
      // type was used.
      return result("queryAlarms", () -> service().queryAlarms(querySpec));
   }

   @Override
   public Result<AlarmSearchResult> queryAlarms(SimpleAlarmQuerySpec simpleQuerySpec) {
      return result("queryAlarms", () -> service().queryAlarms(simpleQuerySpec));
   }

   @Override
   public Result<List<AlarmData>> getActiveAlarms(XDBDocumentID resourceId, int level, int type,
         Boolean showSuppressed) {
      // The XDBDocumentID overload here and the Integer overload below both hand the id over
      // unchanged; the shard does no conversion between the two id forms.
      return result("getActiveAlarms", () -> service().getActiveAlarms(resourceId, level, type, showSuppressed));
   }

   @Override
   public Result<List<AlarmData>> getActiveAlarms(Integer resourceIdInt, int level, int type,
         Boolean showSuppressed) {
      return result("getActiveAlarms", () -> service().getActiveAlarms(resourceIdInt, level, type, showSuppressed));
   }

   @Override
   public Result<AlarmData> getActiveAlarmCancelOthers(Integer resourceIdInt, int alarmType, MetricKey key,
         int defId, long timeMillisUTC) {
      return result("getActiveAlarmCancelOthers",
            () -> service().getActiveAlarmCancelOthers(resourceIdInt, alarmType, key, defId, timeMillisUTC));
   }

   @Override
   public Result<AlarmData> getActiveAlarmCancelOthers(XDBDocumentID resourceId, int alarmType, MetricKey key,
         int defId, long timeMillisUTC) {
      return result("getActiveAlarmCancelOthers",
            () -> service().getActiveAlarmCancelOthers(resourceId, alarmType, key, defId, timeMillisUTC));
   }

   @Override
   public Result<List<AlarmData>> getAlarmsBetween(XDBDocumentID resourceId, long start, long end) {
      return result("getAlarmsBetween", () -> service().getAlarmsBetween(resourceId, start, end));
   }

   @Override
   public Result<List<AlarmData>> getAlarmsBetween(Integer resourceIdInt, long start, long end) {
      return result("getAlarmsBetween", () -> service().getAlarmsBetween(resourceIdInt, start, end));
   }

   @Override
   public Result<List<AlarmData>> getCanceledAlarms(long cutOffTime) {
      return result("getCanceledAlarms", () -> service().getCanceledAlarms(cutOffTime));
   }

   @Override
   public PlatformResult truncate() {
      // Runnable cannot throw checked exceptions, so run catching RuntimeException covers every
      // Exception from the service; an Error still escapes to the caller.
      return run("truncate", () -> service().truncate());
   }

   @Override
   public Result<List<AlarmData>> getAlarms(Collection<UUID> alarmIds) {
      return result("getAlarms", () -> service().getAlarms(alarmIds));
   }

   @Override
   public Result<List<AlarmData>> getAllActiveAlarms(Collection<Integer> intResourceIds, Collection<Integer> typeIds) {
      return result("getAllActiveAlarms", () -> service().getAllActiveAlarms(intResourceIds, typeIds));
   }

   @Override
   public Result<Integer> deleteCanceledAlarms(long cutoff) {
      return result("deleteCanceledAlarms", () -> service().deleteCanceledAlarms(cutoff));
   }

   @Override
   public Result<List<AlarmData>> getAlarmsByResourceIDs(Collection<Integer> intResourceIDs,
         Collection<AlarmResourceTuple> resourceKinds) {
      return result("getAlarmsByResourceIDs", () -> service().getAlarmsByResourceIDs(intResourceIDs, resourceKinds));
   }

   @Override
   public Result<List<ResourceAlarmCount>> getTopNResourcesForActiveAlarms(Collection<Integer> intResourceIDs,
         int topN) {
      return result("getTopNResourcesForActiveAlarms",
            () -> service().getTopNResourcesForActiveAlarms(intResourceIDs, topN));
   }

   @Override
   public Result<List<ResourceAlarmDuration>> getTopNResourceAlarmDuration(Collection<Integer> resourceIds,
         Long minTime, Long maxTime, MetricKey metricKey, int topN) {
      return result("getTopNResourceAlarmDuration",
            () -> service().getTopNResourceAlarmDuration(resourceIds, minTime, maxTime, metricKey, topN));
   }

   @Override
   public Result<Integer> getActiveAlarmCount(Collection<Integer> resourceIds) {
      return result("getActiveAlarmCount", () -> service().getActiveAlarmCount(resourceIds));
   }

   @Override
   public Result<List<XDBDocumentID>> insert(int batchSize, List<AlarmData> alarms) {
      // The batch size is forwarded as given, and the ids the service returns come back wrapped in
      // a success Result.
      return result("insert", () -> service().insert(batchSize, alarms));
   }

   @Override
   public PlatformResult cancelAlarms(long clearTime, List<AlarmCancelInfo> alarms) {
      // A failed cancel yields a PlatformResult built from the message and a null second argument
      // rather than an exception, so callers have to inspect the returned result.
      return run("cancelAlarms", () -> service().cancelAlarms(clearTime, alarms));
   }

   @Override
   public PlatformResult cancelAlarmsUsingUpdateTime(List<AlarmCancelInfo> alarms) {
      return run("cancelAlarmsUsingUpdateTime", () -> service().cancelAlarmsUsingUpdateTime(alarms));
   }

   @Override
   public PlatformResult cancelForMerge(int newResourceId) {
      // The resource-id calls from here down are void on the service, so each returns a
      // PlatformResult rather than a Result carrying a value.
      return run("cancelForMerge", () -> service().cancelForMerge(newResourceId));
   }

   @Override
   public PlatformResult updateByResource(int fromResourceId, int toResourceId) {
      return run("updateByResource", () -> service().updateByResource(fromResourceId, toResourceId));
   }

   @Override
   public PlatformResult insertIfNotExist(Collection<AlarmData> copies) {
      return run("insertIfNotExist", () -> service().insertIfNotExist(copies));
   }

   @Override
   public PlatformResult copyAndUpdateResource(int fromResourceId, int toResourceId, String destUUID) {
      // The destination UUID string is forwarded as given; the shard neither parses nor checks it.
      return run("copyAndUpdateResource", () -> service().copyAndUpdateResource(fromResourceId, toResourceId, destUUID));
   }
}
