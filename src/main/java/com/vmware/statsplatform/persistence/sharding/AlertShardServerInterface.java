/*
 * Declares the calls that one shard answers for alert data, on top of the generic embedded shard
 * contract. Every call returns a Result or PlatformResult wrapper, so a caller fanning out to many
 * shards can check success shard by shard.
 */
package com.vmware.statsplatform.persistence.sharding;

import com.integrien.alive.common.util.CommonConstants;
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

public interface AlertShardServerInterface
        extends
        EmbeddedShardServerInterface<AlertData> {
    // retrieves the metric violations for the given alert
    Result<Map<XDBDocumentID, MetricViolationData>> getMetricViolations(AlertData alert);

    // retrieves the resource health for the given alert
    Result<Map<XDBDocumentID, ResourceHealthData>> getResourceHealth(AlertData alert);

    /**
     * This form takes no arguments. The overload further down narrows by a list of XDBDocumentIDs
     * and alert types, and returns a map keyed by XDBDocumentID.
     */
    Result<List<AlertData>> getAllActiveAlerts();

    /**
     * Takes the current time as an argument rather than reading a clock, as getCanceledAlerts does
     * too.
     */
    Result<List<AlertData>> getSuspendedAlerts(long currentTimeMillis);

    PlatformResult truncate();

    Result<List<AlertData>> getCanceledAlerts(long currentTimeMillis);

    /**
     * Set-based forms of the single-alert lookups above, each returning one map keyed by
     * XDBDocumentID for the whole set.
     */
    Result<Map<XDBDocumentID, MetricViolationData>> getMetricViolations(Set<AlertData> alerts);

    Result<Map<XDBDocumentID, ResourceHealthData>> getResourceHealth(Set<AlertData> alerts);

    Result<Map<XDBDocumentID, Set<AlertData>>> getAllActiveAlerts(List<XDBDocumentID> resources,
            Collection<CommonConstants.AlertTypeEnum> types);

    Result<AlertSearchResult> queryAlerts(AlertQuerySpec spec);

    Result<AlertGroupSearchResult> queryAlertGroups(AlertGroupQuerySpec spec);

    /**
     * The sort variants take extra input from the caller: a collection of filtered ids here, and a
     * map from problem key to local size in the next one.
     */
    Result<AlertSearchResult> queryAlertsSortByResource(AlertQuerySpec spec,
            Collection<UUID> filteredIds);

    Result<AlertSearchResult> queryAlertsSortByProblem(AlertQuerySpec spec,
            Map<String, Integer> problemKeyToLocalSize);

    Result<Map<IAlertDataService.AlertsField, Integer>> getAlertCounts(Collection<Integer> resourceIds,
            Set<IAlertDataService.AlertsField> fields);

    Result<Integer> getAlertLibrarySize();

    /**
     * Returns its XDBDocumentIDs as a list inside a Result.
     */
    Result<List<XDBDocumentID>> insert(int resourceId, List<AlertData> alerts);

    Result<AlertData> getAlertByResource(int resourceId, XDBDocumentID newId);

    Result<Integer> truncateCanceledAlertsWithRootCauses(long time);

    /**
     * These resource-level calls return a bare PlatformResult that carries no value, only success
     * or failure.
     */
    PlatformResult cancelForMerge(int resourceId);

    PlatformResult updateByResource(int sourceResourceId, int targetResourceId);

    PlatformResult insertIfNotExist(Collection<AlertData> alerts);

    PlatformResult copyAndUpdateResource(int currentId, int mergeToId, String adapterKind);

    /**
     * Returns a Boolean inside the Result alongside the shard's success status.
     */
    Result<Boolean> cancelAlerts(int resourceId, List<UUID> cancelUuids, long rcaRefreshTime);

    Result<ResourceIdSearchResult> getAlertResourceIds(AlertQuerySpec alertQuerySpec);
}
