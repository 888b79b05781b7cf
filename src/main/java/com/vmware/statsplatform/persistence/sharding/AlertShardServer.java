/*
 * Runs alert calls that reach this shard on the local alert data service. Each call passes through
 * the inherited result or run helper, so a thrown exception becomes a logged failure result
 * instead of propagating. Calls the service cannot answer, sorting by resource or by problem and
 * the library size, return a failure Result straight away without touching the service. Every
 * method therefore reports failure in its returned value, not by an exception, and callers must
 * check it.
 */
package com.vmware.statsplatform.persistence.sharding;

import com.integrien.alive.common.util.CommonConstants;
import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.alert.AlertData;
import com.vmware.statsplatform.persistence.alert.AlertGroupSearchResult;
import com.vmware.statsplatform.persistence.alert.AlertSearchResult;
import com.vmware.statsplatform.persistence.alert.IAlertDataService;
import com.vmware.statsplatform.persistence.alert.MetricViolationData;
import com.vmware.statsplatform.persistence.alert.ResourceHealthData;
import com.vmware.statsplatform.persistence.alert.ResourceIdSearchResult;
import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.api.model.alarm.query.AlertGroupQuerySpec;
import com.vmware.vcops.platform.api.model.alarm.query.AlertQuerySpec;
import com.vmware.vcops.platform.api.model.common.result.Result;
import com.vmware.vcops.platform.common.XDBDocumentID;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Serves {@link AlertShardingClient} calls on this shard from the local alert data service.
 */
public class AlertShardServer extends EmbeddedShardServer<AlertData, IAlertDataService>
      implements AlertShardServerInterface {

   /**
    * Selects the ALERT bean with its interface type; the generic parameters bind the inherited
    * insert, fetch, update and delete calls to AlertData.
    */
   public AlertShardServer() {
      super(SpringService.Beans.DataService.ALERT, IAlertDataService.class);
   }

   @Override
   public Result<Map<XDBDocumentID, MetricViolationData>> getMetricViolations(AlertData alert) {
      // The single-alert and set overloads of getMetricViolations and getResourceHealth share one
      // label, so a logged failure names the method but not which overload failed.
      return result("getMetricViolations", () -> service().getMetricViolations(alert));
   }

   @Override
   public Result<Map<XDBDocumentID, ResourceHealthData>> getResourceHealth(AlertData alert) {
      return result("getResourceHealth", () -> service().getResourceHealth(alert));
   }

   @Override
   public Result<List<AlertData>> getAllActiveAlerts() {
      // This no-argument form returns a flat list, while the overload below returns alerts grouped
      // by resource id in a map; both forward to the service unchanged.
      return result("getAllActiveAlerts", () -> service().getAllActiveAlerts());
   }

   @Override
   public Result<List<AlertData>> getSuspendedAlerts(long currentTimeMillis) {
      // The caller's current time is passed through; the shard does not read the clock itself.
      return result("getSuspendedAlerts", () -> service().getSuspendedAlerts(currentTimeMillis));
   }

   @Override
   public PlatformResult truncate() {
      return run("truncate", () -> service().truncate());
   }

   @Override
   public Result<List<AlertData>> getCanceledAlerts(long currentTimeMillis) {
      return result("getCanceledAlerts", () -> service().getCanceledAlerts(currentTimeMillis));
   }

   @Override
   public Result<Map<XDBDocumentID, MetricViolationData>> getMetricViolations(Set<AlertData> alerts) {
      return result("getMetricViolations", () -> service().getMetricViolations(alerts));
   }

   @Override
   public Result<Map<XDBDocumentID, ResourceHealthData>> getResourceHealth(Set<AlertData> alerts) {
      return result("getResourceHealth", () -> service().getResourceHealth(alerts));
   }

   @Override
   public Result<Map<XDBDocumentID, Set<AlertData>>> getAllActiveAlerts(List<XDBDocumentID> resources,
         Collection<CommonConstants.AlertTypeEnum> types) {
      return result("getAllActiveAlerts", () -> service().getAllActiveAlerts(resources, types));
   }

   @Override
   public Result<AlertSearchResult> queryAlerts(AlertQuerySpec spec) {
      return result("queryAlerts", () -> service().queryAlerts(spec));
   }

   @Override
   public Result<AlertGroupSearchResult> queryAlertGroups(AlertGroupQuerySpec spec) {
      return result("queryAlertGroups", () -> service().queryAlertGroups(spec));
   }

   /** No data service call sorts by resource, so this shard does not serve it. */
   @Override
   public Result<AlertSearchResult> queryAlertsSortByResource(AlertQuerySpec spec, Collection<UUID> filteredIds) {
      // Both arguments are ignored, and the failure carries a null first argument and this
      // message; result is not used, so nothing is logged.
      return Result.failure(null, "queryAlertsSortByResource is not served by the alert data service");
   }

   /** No data service call sorts by problem sizes, so this shard does not serve it. */
   @Override
   public Result<AlertSearchResult> queryAlertsSortByProblem(AlertQuerySpec spec,
         Map<String, Integer> problemKeyToLocalSize) {
      // As above, both arguments are ignored and the failure comes back without any log entry.
      return Result.failure(null, "queryAlertsSortByProblem is not served by the alert data service");
   }

   @Override
   public Result<Map<IAlertDataService.AlertsField, Integer>> getAlertCounts(Collection<Integer> resourceIds,
         Set<IAlertDataService.AlertsField> fields) {
      return result("getAlertCounts", () -> service().getAlertCounts(resourceIds, fields));
   }

   /** The alert data service keeps no library size, so this shard does not serve it. */
   @Override
   public Result<Integer> getAlertLibrarySize() {
      // Fails without looking up the service, so it fails the same way whether or not the bean is
      // present.
      return Result.failure(null, "getAlertLibrarySize is not served by the alert data service");
   }

   @Override
   public Result<List<XDBDocumentID>> insert(int resourceId, List<AlertData> alerts) {
      // This insert takes a resource id and a list, unlike the inherited single-object insert; it
      // also goes through result and returns the service's ids.
      return result("insert", () -> service().insert(resourceId, alerts));
   }

   @Override
   public Result<AlertData> getAlertByResource(int resourceId, XDBDocumentID newId) {
      return result("getAlertByResource", () -> service().getAlertByResource(resourceId, newId));
   }

   @Override
   public Result<Integer> truncateCanceledAlertsWithRootCauses(long time) {
      // The count the service returns comes back wrapped in a success Result.
      return result("truncateCanceledAlertsWithRootCauses", () -> service().truncateCanceledAlertsWithRootCauses(time));
   }

   @Override
   public PlatformResult cancelForMerge(int resourceId) {
      // The resource-id calls from here down are void on the service and go through run, so they
      // report only success or a failure message.
      return run("cancelForMerge", () -> service().cancelForMerge(resourceId));
   }

   @Override
   public PlatformResult updateByResource(int sourceResourceId, int targetResourceId) {
      return run("updateByResource", () -> service().updateByResource(sourceResourceId, targetResourceId));
   }

   @Override
   public PlatformResult insertIfNotExist(Collection<AlertData> alerts) {
      return run("insertIfNotExist", () -> service().insertIfNotExist(alerts));
   }

   @Override
   public PlatformResult copyAndUpdateResource(int currentId, int mergeToId, String adapterKind) {
      return run("copyAndUpdateResource", () -> service().copyAndUpdateResource(currentId, mergeToId, adapterKind));
   }

   @Override
   public Result<Boolean> cancelAlerts(int resourceId, List<UUID> cancelUuids, long rcaRefreshTime) {
      // Unlike the void calls around it, this cancel yields a Boolean from the service and so goes
      // through result rather than run.
      return result("cancelAlerts", () -> service().cancelAlerts(resourceId, cancelUuids, rcaRefreshTime));
   }

   @Override
   public Result<ResourceIdSearchResult> getAlertResourceIds(AlertQuerySpec alertQuerySpec) {
      return result("getAlertResourceIds", () -> service().getAlertResourceIds(alertQuerySpec));
   }
}
