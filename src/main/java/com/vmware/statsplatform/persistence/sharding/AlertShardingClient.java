/*
 * Implements the alert data service on top of a sharded store. Each call is either routed to the
 * shard that owns an alert's resource, fanned out to every shard, or run against the locally
 * injected alert service. Fanned-out calls come back as a list of per-shard Result objects. Failed
 * or empty results are skipped, and the rest are combined by union, map overlay, count summation,
 * group merging or sorted merging. The class also resolves sync conflicts for a resource: it
 * builds the local alert state for a time window, then inserts, cancels or updates alerts that
 * another replica reported as doubtful. The local service is looked up lazily, and every method
 * that touches it directly calls init first.
 */
package com.vmware.statsplatform.persistence.sharding;

import com.integrien.alive.common.adapter3.events.EventConstants;
import com.integrien.alive.common.util.CommonConstants;
import com.integrien.alive.common.util.Pair;
import com.vmware.statsplatform.persistence.PersistenceService;
import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.TransactionAttribute;
import com.vmware.statsplatform.persistence.alarm.IEmbeddedAbstractDataService;
import com.vmware.statsplatform.persistence.alert.AlertData;
import com.vmware.statsplatform.persistence.alert.AlertGroupData;
import com.vmware.statsplatform.persistence.alert.AlertGroupSearchResult;
import com.vmware.statsplatform.persistence.alert.AlertSearchResult;
import com.vmware.statsplatform.persistence.alert.IAlertDataService;
import com.vmware.statsplatform.persistence.alert.MetricViolationData;
import com.vmware.statsplatform.persistence.alert.ResourceHealthData;
import com.vmware.statsplatform.persistence.alert.ResourceIdSearchResult;
import com.vmware.statsplatform.persistence.exception.ResourceNotInPersistenceException;
import com.vmware.statsplatform.persistence.resource.IResourceDataService;
import com.vmware.statsplatform.persistence.resource.ResourceData;
import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.api.model.alarm.query.AlertGroupQuerySpec;
import com.vmware.vcops.platform.api.model.alarm.query.AlertQuerySpec;
import com.vmware.vcops.platform.api.model.common.result.Result;
import com.vmware.vcops.platform.common.CallableVoid;
import com.vmware.vcops.platform.common.ObjectType;
import com.vmware.vcops.platform.common.XDBDocumentID;
import com.vmware.vcops.platform.common.sharding.ShardingExecutionPlan;
import com.vmware.vcops.platform.common.sharding.ShardingGemfireFunctionExecutor;
import com.vmware.vcops.platform.common.sharding.SimpleShardingExecutionPlan;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.Validate;
import org.apache.log4j.Logger;
import org.springframework.dao.NonTransientDataAccessException;

public class AlertShardingClient extends EmbeddedShardingClient<AlertData> implements IAlertDataService {
    protected static final Logger logger = Logger.getLogger(AlertShardingClient.class);
    protected static final int RESOURCE_CHUNK_START_SIZE = 1000;
    protected static final int RESOURCE_CHUNK_MAX_SIZE = 10000;
    protected static final int PROBLEM_CHUNK_START_SIZE = 100;
    protected static final int PROBLEM_CHUNK_MAX_SIZE = 1000;
    protected static final int ALERT_LIB_SIZE_THRESHOLD = 2000;
    /**
     * creationTime and totalAlertCount are static, so every instance shares one cached library
     * size and one refresh timestamp. Because creationTime starts at 0, the first
     * getTotalAlertCount call always refreshes the cache.
     */
    private static long creationTime = 0;
    /**
     * Twenty minutes, which is 1,200,000 ms. This is the cache lifetime used by
     * getTotalAlertCount.
     */
    private static long EXPIRATION_TIME = TimeUnit.MINUTES.toMillis(20);
    private static int totalAlertCount = 0;
    /**
     * Local alert data service taken from the Spring context. It stays null until init runs, so
     * code that uses it directly must call init first.
     */
    private IAlertDataService alertService;

    public AlertShardingClient() {
        super(AlertShardServerInterface.class, AlertShardingSupportServerInterface.class);
    }

    /**
     * Fetches the bean lazily on first use. The unlocked check is a fast path. The recheck inside
     * the lock stops a thread that waited on the lock from looking the bean up again.
     */
    private void init() {
        if (alertService != null) {
            return;
        }

        synchronized (this) {
            if (alertService == null) {
                alertService = (IAlertDataService) SpringService.getInstance().getBean(
                        SpringService.Beans.DataService.ALERT);
            }
        }
    }

    /**
     * Converts the alert's resource XDBDocumentID into the internal integer id used for shard
     * routing. Callers treat -1 as an id that could not be resolved.
     */
    @Override
    protected int getResourceId(AlertData data) {
        return ShardingGemfireFunctionExecutor.getInternalResourceId(data.getResourceID());
    }

    @Override
    protected IEmbeddedAbstractDataService<AlertData> getDataService() {
        // init must run here, because the base class reaches the local service only through this
        // method.
        init();
        return alertService;
    }

    @Override
    protected ObjectType getObjectType() {
        return ObjectType.ALERT;
    }

    /**
     * Routes a single alert: it is served by the local service when its resource lives on this
     * node, and otherwise by the owning shard. A null alert, an unresolved resource id, or an
     * exception on the local path all return null, and the exception is logged.
     */
    @Override
    public Map<XDBDocumentID, MetricViolationData> getMetricViolations(final AlertData alert) {
        if (alert == null) {
            return null;
        }

        int resourceId = getResourceId(alert);
        if (resourceId == -1) {
            logger.error("problems with alert resource ID: " + alert.getResourceID());
            return null;
        }

        try {
            if (sharding.isLocalResource(resourceId)) {
                init();
                Map<XDBDocumentID, MetricViolationData> result = alertService.getMetricViolations(alert);
                logger.info("local getMetricViolations succeded: " + result);
                return result;
            }
        }
        catch (Exception e) {
            logger.error(e.getMessage(), e);
            return null;
        }

        // Remote path. The shard's Result wrapper is unwrapped, so a failed remote call shows up
        // as whatever getValue returns for that Result.
        final Result<Map<XDBDocumentID, MetricViolationData>> result = executeForResource("getMetricViolations", Result.class, resourceId, alert);
        return result.getValue();
    }

    @Override
    public Map<XDBDocumentID, MetricViolationData> getMetricViolations(final Set<AlertData> alerts) {
        if (alerts == null || alerts.isEmpty()) {
            return null;
        }

        // The plan buckets the alerts by owning shard through AlertDataAdapter. If the plan cannot
        // be built, for example because a resource cannot be placed, the method logs the error and
        // returns null.
        AlertDataBasedExecutionPlan executionPlan = null;
        try {
            executionPlan = new AlertDataBasedExecutionPlan(alerts);
        }
        catch (Exception e) {
            logger.error(e.getMessage(), e);
            return null;
        }

        final List<Result<Map<XDBDocumentID, MetricViolationData>>> results 
            = executeForResourcesOnServer("getMetricViolations", Result.class, executionPlan, alerts);
        // A null list means the whole fan-out failed, and that is thrown. Per-shard failures are
        // skipped when merging instead.
        if (results == null) {
            throw new RuntimeException("sharded call failed");
        }

        // Shards return maps keyed by document id. putAll overlays them, so if the same key comes
        // back from two shards, the later result in the list wins.
        Map<XDBDocumentID, MetricViolationData> merged = new HashMap<XDBDocumentID, MetricViolationData>();
        for (Result<Map<XDBDocumentID, MetricViolationData>> result : results) {
            if (result.isSucceeded() && (result.getValue() != null)) {
                merged.putAll(result.getValue());
            }
        }

        return merged;
    }

    /**
     * Same routing as the single-alert getMetricViolations. The difference is that an exception on
     * the local path returns an empty map instead of null.
     */
    @Override
    public Map<XDBDocumentID, ResourceHealthData> getResourceHealth(final AlertData alert) {
        if (alert == null) {
            return null;
        }

        int resourceId = getResourceId(alert);
        if (resourceId == -1) {
            logger.error("problems with alert resource ID: " + alert.getResourceID());
            return null;
        }

        try {
            if (sharding.isLocalResource(resourceId)) {
                init();
                Map<XDBDocumentID, ResourceHealthData> result = alertService.getResourceHealth(alert);
                logger.info("local getResourceHealth succeded: " + result);
                return result;
            }
        }
        catch (Exception e) {
            logger.error(e.getMessage(), e);
            return Collections.emptyMap();
        }

        final Result<Map<XDBDocumentID, ResourceHealthData>> result = executeForResource("getResourceHealth", Result.class, resourceId, alert);
        return result.getValue();
    }

    /**
     * Set form of getResourceHealth. It builds a per-shard plan from the alerts' resources and
     * overlays the successful per-shard maps.
     */
    @Override
    public Map<XDBDocumentID, ResourceHealthData> getResourceHealth(final Set<AlertData> alerts) {
        if (alerts == null || alerts.isEmpty()) {
            return null;
        }

        AlertDataBasedExecutionPlan executionPlan = null;
        try {
            executionPlan = new AlertDataBasedExecutionPlan(alerts);
        }
        catch (Exception e) {
            logger.error(e.getMessage(), e);
            return null;
        }

        final List<Result<Map<XDBDocumentID, ResourceHealthData>>> results 
            = executeForResourcesOnServer("getResourceHealth", Result.class, executionPlan, alerts);
        if (results == null) {
            throw new RuntimeException("sharded call failed");
        }

        Map<XDBDocumentID, ResourceHealthData> merged = new HashMap<XDBDocumentID, ResourceHealthData>();
        for (Result<Map<XDBDocumentID, ResourceHealthData>> result : results) {
            if (result.isSucceeded() && (result.getValue() != null)) {
                merged.putAll(result.getValue());
            }
        }

        return merged;
    }

    /**
     * Fans out to every shard. The HashSet collapses alerts that compare equal, which covers
     * alerts returned by more than one shard. The list that comes back has no defined order.
     */
    @Override
    public List<AlertData> getSuspendedAlerts(final long time) {
        final List<Result<List<AlertData>>> results = executeOnAll("getSuspendedAlerts", Result.class, time);
        if (results == null) {
            throw new RuntimeException("sharded call failed");
        }

        Set<AlertData> merged = new HashSet<AlertData>();
        for (Result<List<AlertData>> result : results) {
            if (result.isSucceeded() && (result.getValue() != null)) {
                merged.addAll(result.getValue());
            }
        }

        return new ArrayList<AlertData>(merged);
    }

    /**
     * Truncates every shard. Per-shard failures are only logged, so the method returns normally
     * even when some shards were not truncated.
     */
    @Override
    public void truncate() {
        final List<PlatformResult> results = executeOnAll("truncate", PlatformResult.class);
        if (results == null) {
            throw new RuntimeException("sharded call failed");
        }

        for (PlatformResult result : results) {
            if (result.anyFailure()) {
                logger.error(result.formatErrorMessage("Truncate failed: "));
            }
        }
    }

    /**
     * Rewrites each alert in place so that its resource id is a fresh XDBDocumentID holding only
     * the given internal id. Any other parts of the previous resource id are dropped.
     */
    @Override
    protected void updateDataForMerge(final List<AlertData> data, final int resourceId) {
        for (AlertData alert : data) {
            XDBDocumentID xdbId = new XDBDocumentID();
            xdbId.setInternalId(resourceId);
            alert.setResourceID(xdbId);
        }
    }

    /**
     * Empty or null input returns an empty map. Failing to build the execution plan returns null,
     * and a failed fan-out throws. Both the full id list and the type filter are sent with each
     * shard call.
     */
    @Override
    public Map<XDBDocumentID, Set<AlertData>> getAllActiveAlerts(List<XDBDocumentID> resourceIds,
                    Collection<CommonConstants.AlertTypeEnum> alertTypes) {
        if (resourceIds == null || resourceIds.isEmpty()) {
            return Collections.emptyMap();
        }

        ShardingExecutionPlan executionPlan = null;
        try {
            // The plan is built from the document ids alone, with no data adapter. Contrast this
            // with AlertDataBasedExecutionPlan, which extracts ids from alerts.
            executionPlan = new SimpleShardingExecutionPlan(resourceIds, null);
        }
        catch (Exception e) {
            logger.error(e.getMessage(), e);
            return null;
        }

        final List<Result<Map<XDBDocumentID, Set<AlertData>>>> results 
            = executeForResourcesOnServer("getAllActiveAlerts", Result.class, executionPlan, resourceIds, alertTypes);
        if (results == null) {
            throw new RuntimeException("sharded call failed");
        }

        // Results are keyed by resource document id. Each resource is expected to come from its
        // owning shard, and if a key repeats, the later result in the list wins.
        Map<XDBDocumentID, Set<AlertData>> merged = new HashMap<XDBDocumentID, Set<AlertData>>();
        for (Result<Map<XDBDocumentID, Set<AlertData>>> result : results) {
            if (result.isSucceeded() && (result.getValue() != null)) {
                merged.putAll(result.getValue());
            }
        }

        return merged;
    }
    
    /**
     * Runs only on this node's server, with no fan-out. The value is returned as given, so it may
     * be null if the Result carries none.
     */
    public List<AlertData> getLocalActiveAlerts() {
        Result<List<AlertData>> result = executeOnLocalServer("getAllActiveAlerts", Result.class);
        if (result == null) {
            throw new RuntimeException("sharded call failed");
        }
        
        return result.getValue();
    }
    
    /**
     * Fetches the given alert document ids from the local server only. Ids held on other shards
     * are not looked up.
     */
    public List<AlertData> getLocalAlerts(Set<XDBDocumentID> ids) {
        Result<List<AlertData>> result = executeOnLocalServer("fetchByIdSet", Result.class, ids);
        if (result == null) {
            throw new RuntimeException("sharded call failed");
        }
        
        return result.getValue();
    }

    /**
     * Union of the active alerts from every shard. Duplicates are removed by AlertData equality,
     * and order is not preserved.
     */
    @Override
    public List<AlertData> getAllActiveAlerts() {
        final List<Result<List<AlertData>>> results = executeOnAll("getAllActiveAlerts", Result.class);
        if (results == null) {
            throw new RuntimeException("sharded call failed");
        }

        Set<AlertData> merged = new HashSet<AlertData>();
        for (Result<List<AlertData>> result : results) {
            if (result.isSucceeded() && (result.getValue() != null)) {
                merged.addAll(result.getValue());
            }
        }

        return new ArrayList<AlertData>(merged);
    }

    /**
     * Union of the alerts each shard reports as canceled for the given cancel time, with
     * duplicates removed as in getAllActiveAlerts.
     */
    @Override
    public List<AlertData> getCanceledAlerts(long cancelTime) {
        final List<Result<List<AlertData>>> results = executeOnAll("getCanceledAlerts", Result.class, cancelTime);
        if (results == null) {
            throw new RuntimeException("sharded call failed");
        }

        Set<AlertData> merged = new HashSet<AlertData>();
        for (Result<List<AlertData>> result : results) {
            if (result.isSucceeded() && (result.getValue() != null)) {
                merged.addAll(result.getValue());
            }
        }

        return new ArrayList<AlertData>(merged);
    }

    /**
     * probNamesMap is handed to AlertComparator, so sort criteria can be applied using the problem
     * names it maps to.
     */
    @Override
    public AlertSearchResult queryAlertsSortByProblemName(AlertQuerySpec spec, Map<String, String> probNamesMap) {
        return queryAlertImpl(spec, probNamesMap);
    }

    @Override
    public AlertSearchResult queryAlerts(AlertQuerySpec spec) {
        return queryAlertImpl(spec, null);
    }

    /**
     * Sends the same spec to every shard and merges groups by group id. The result list is ordered
     * by shard name so the merge is deterministic. The first shard to report a group keeps its
     * AlertGroupData object, and later copies are folded into that object in place.
     */
    @Override
    public AlertGroupSearchResult queryAlertGroups(AlertGroupQuerySpec spec) {
        final List<Result<AlertGroupSearchResult>> results = executeOnAll("queryAlertGroups", Result.class, spec);
        if (results == null) {
            throw new RuntimeException("sharded call failed");
        }

        Integer totalCount = null;
        List<AlertGroupData> mergedAlertGroups = new ArrayList<AlertGroupData>();
        boolean first = true;
        Map<String, Integer> alertDefsInAlertGroups = new HashMap<String, Integer>();
        List<AlertGroupSearchResult> orderedList = getOrderedResultForAlertGroup(results);
        for (AlertGroupSearchResult alertSearchRslt : orderedList) {
            if (alertSearchRslt.alertGroups != null) {
                for (AlertGroupData alertGroupData : alertSearchRslt.alertGroups) {                    
                    Integer index = alertDefsInAlertGroups.get(alertGroupData.getGroupId());
                    if (index == null) {
                        mergedAlertGroups.add(alertGroupData);
                        // Records where the group sits in mergedAlertGroups so later shards can
                        // find and update the same object.
                        alertDefsInAlertGroups.put(alertGroupData.getGroupId(), mergedAlertGroups.size() - 1);
                    } else {
                        AlertGroupData alertGroup = mergedAlertGroups.get(index);
                        // Counts are summed only when both sides have one. For example, group g1
                        // with 3 alerts on one shard and 4 on another merges to 7. If either count
                        // is null, the first shard's value is kept.
                        if (alertGroup.getAlertCount() != null && alertGroupData.getAlertCount() != null) {
                            int count = alertGroupData.getAlertCount() + alertGroup.getAlertCount();
                            alertGroup.setAlertCount(count);
                        }
                        // Keeps the higher criticality level. For example, levels 2 and 4 merge to
                        // the criticality for level 4, which getAlertCriticalityByLevel looks up.
                        if (alertGroup.getMaxAlertLevel() != null && alertGroupData.getMaxAlertLevel() != null) {
                            int maxMargedAlertLevel =  alertGroup.getMaxAlertLevel().getLevel();
                            int maxAlertLevel = alertGroupData.getMaxAlertLevel().getLevel();
                            if (maxAlertLevel > maxMargedAlertLevel) {
                                alertGroup.setMaxAlertLevel(EventConstants.AlertCriticalityEnum.getAlertCriticalityByLevel(maxAlertLevel));
                            }
                        }
                    }
                }
            }
        }
        
        // totalCount is the number of distinct groups before paging. It stays null rather than 0
        // when no shard returned any group.
        if(!mergedAlertGroups.isEmpty()){
        	totalCount = mergedAlertGroups.size();
        }

        // Time grouping is always sorted, even with no sort criteria. AlertGroupComparator
        // receives both the criteria, which may be null, and the group-by mode.
        if ((spec.getSortCriterias() != null && !spec.getSortCriterias().isEmpty())
            || spec.getGroupBy() == AlertGroupQuerySpec.GroupBy.GROUP_BY_TIME) {
            Collections.sort(mergedAlertGroups, new AlertGroupComparator(spec.getSortCriterias(), spec.getGroupBy()));
        }

        List<AlertGroupData> merged;
        // Pages in memory after merging. For example, from 5 and count 10 over 12 groups gives
        // subList(5, 12). When from is past the end, start becomes the size and the page is empty.
        // The page is a subList view backed by the merged list.
        if (spec.getFrom() >= 0 && spec.getCount() > 0) {
            int start = Math.min(spec.getFrom(), mergedAlertGroups.size());
            int end = spec.getFrom() + spec.getCount();
            merged = mergedAlertGroups.subList(start, end > mergedAlertGroups.size() ? mergedAlertGroups.size() : end);
        }
        else {
            merged = mergedAlertGroups;
        }
        return new AlertGroupSearchResult(merged, totalCount);
    }

    /**
     * Shared body of queryAlerts and queryAlertsSortByProblemName. Each shard runs the same spec,
     * and totalCount is the sum of the shards' allAlertsCount values. It stays null if no shard
     * reported a count.
     */
    private AlertSearchResult queryAlertImpl(AlertQuerySpec spec, Map<String, String> probNamesMap) {
        final List<Result<AlertSearchResult>> results = executeOnAll("queryAlerts", Result.class, spec);
        if (results == null) {
            throw new RuntimeException("sharded call failed");
        }

        Integer totalCount = null;
        // Keeps one list per shard, in shard-name order, because the paged branch merges these
        // lists and does not concatenate them.
        List<List<AlertData>> alerts = new ArrayList<List<AlertData>>(results.size());
        for (AlertSearchResult alertSearchRslt : getOrderedResult(results)) {
            if (alertSearchRslt.alerts != null) {
                alerts.add(alertSearchRslt.alerts);
            }

            if (alertSearchRslt.allAlertsCount != null) {
                if (totalCount == null) {
                    totalCount = new Integer(0);
                }
                totalCount += alertSearchRslt.allAlertsCount;
            }
        }

        // With sort criteria and a valid page, MergeHelper merges the per-shard lists with
        // AlertComparator. The bounds it receives are start = from + 1 and end = from + count. For
        // example, from 20 and count 10 give start 21 and end 30.
        List<AlertData> merged = null;
        if ((spec.getSortCriterias() != null && !spec.getSortCriterias().isEmpty())
            && spec.getFrom() >= 0 && spec.getCount() > 0) {
            int start = spec.getFrom() + 1;
            int end = spec.getFrom() + spec.getCount();
            AlertComparator alertComparator = new AlertComparator(spec.getSortCriterias(), probNamesMap);
            MergeHelper<AlertData, AlertComparator> merger = new MergeHelper<AlertData, AlertComparator>(alertComparator);
            merged = merger.merge(alerts, start, end);
        }
        else {
            // Without a usable page, every shard's alerts are concatenated. They are then sorted
            // in memory if criteria exist. No paging is applied on this path.
            merged = new ArrayList<AlertData>();
            for (List<AlertData> alertList : alerts) {
                merged.addAll(alertList);
            }
            
            if (spec.getSortCriterias() != null && !spec.getSortCriterias().isEmpty()) {
                Collections.sort(merged, new AlertComparator(spec.getSortCriterias(), probNamesMap));
            }
        }

        return new AlertSearchResult(merged, totalCount);
    }

    /**
     * Orders successful results by shard name through a TreeMap, so merges see shards in a stable
     * order. A result with no shard name is keyed by its list index as a string. String ordering
     * puts "10" before "2". Two results with the same key keep only the later one.
     */
    private List<AlertSearchResult> getOrderedResult(List<Result<AlertSearchResult>> results) {
        TreeMap<String, AlertSearchResult> tm = new TreeMap();
        for (int i = 0; i < results.size(); i++) {
            Result<AlertSearchResult> result = results.get(i);
            if (result.isSucceeded() && (result.getValue() != null)) {
                AlertSearchResult alertSearchRslt = result.getValue();
                String key = alertSearchRslt.shardName;
                if (key == null) {
                    key = Integer.toString(i);
                }

                tm.put(key, alertSearchRslt);
            }
        }

        List<AlertSearchResult> orderedList = new ArrayList<AlertSearchResult>(tm.size());
        for (Map.Entry<String, AlertSearchResult> entry : tm.entrySet()){
           orderedList.add(entry.getValue());
        }

        return orderedList;
    }

    /**
     * Same ordering rule as getOrderedResult, applied to alert group results. Failed or empty
     * results are dropped.
     */
    private List<AlertGroupSearchResult> getOrderedResultForAlertGroup(List<Result<AlertGroupSearchResult>> results) {
        TreeMap<String, AlertGroupSearchResult> tm = new TreeMap();
        for (int i = 0; i < results.size(); i++) {
            Result<AlertGroupSearchResult> result = results.get(i);
            if (result.isSucceeded() && (result.getValue() != null)) {
                AlertGroupSearchResult alertSearchRslt = result.getValue();
                String key = alertSearchRslt.shardName;
                if (key == null) {
                    key = Integer.toString(i);
                }

                tm.put(key, alertSearchRslt);
            }
        }

        List<AlertGroupSearchResult> orderedList = new ArrayList<AlertGroupSearchResult>(tm.size());
        for (Map.Entry<String, AlertGroupSearchResult> entry : tm.entrySet()){
           orderedList.add(entry.getValue());
        }
        
        return orderedList;
    }

    /**
     * Same ordering rule as getOrderedResult, applied to resource id search results.
     */
    private List<ResourceIdSearchResult> getOrderedListForResIdSearchResult(List<Result<ResourceIdSearchResult>> results) {
        TreeMap<String, ResourceIdSearchResult> tm = new TreeMap();
        for (int i = 0; i < results.size(); i++) {
            Result<ResourceIdSearchResult> result = results.get(i);
            if (result.isSucceeded() && (result.getValue() != null)) {
                ResourceIdSearchResult resIdSearchRslt = result.getValue();
                String key = resIdSearchRslt.shardName;
                if (key == null) {
                    key = Integer.toString(i);
                }

                tm.put(key, resIdSearchRslt);
            }
        }

        List<ResourceIdSearchResult> orderedList = new ArrayList<ResourceIdSearchResult>(tm.size());
        for (Map.Entry<String, ResourceIdSearchResult> entry : tm.entrySet()){
           orderedList.add(entry.getValue());
        }
        
        return orderedList;
    }


    // ----------------------------------
    // UNSUPPORTED METHODS
    @Override
    public void updateIfNewer(AlertData object) {
        // Each method in this block throws unconditionally. Callers have to reach the per-shard
        // data service for these operations.
        throw new RuntimeException("updateIfNewer not supported across shards");
    }

    @Override
    public List<AlertData> fetchByUuid(Collection<UUID> ids, ObjectType obj) {
        throw new RuntimeException("fetchByUuid not supported across shards");
    }
    
    @Override
    public List<AlertData> fetchByUuidPrimaryAndRedundant(Collection<UUID> ids, ObjectType obj) {
        throw new RuntimeException("fetchByUuidPrimaryAndRedundant not supported across shards");
    }

    @Override
    public List<UUID> getByResourceId(Integer resourceId) {
        throw new RuntimeException("getByResourceId not supported across shards");
    }

    @Override
    public List<XDBDocumentID> getDocIdByResourceId(Integer id) {
        throw new RuntimeException("getDocIdByResourceId not supported across shards");
    }

    @Override
    public int truncateByResource(Integer resourceId) {
        throw new RuntimeException("truncateByResource not supported across shards");
    }

    @Override
    public List<AlertData> getAlertsInWindow(Integer resourceId, long start, long end) {
        throw new RuntimeException("getAlertsInWindow not supported across shards");
    }

    /**
     * Execution plan whose input is a set of alerts instead of raw ids. The adapter pulls each
     * alert's internal resource id for routing and groups the alerts themselves by shard name.
     */
    private static class AlertDataBasedExecutionPlan extends SimpleShardingExecutionPlan<AlertData> {
        private static class AlertDataAdapter implements ShardingExecutionPlan.DataAdapter<AlertData> {
            @Override
            public Integer toInternalId(AlertData data) {
                // A null alert maps to a null internal id. A non-null alert with a null resource
                // id would fail here.
                return data != null ? data.getResourceID().getInternalId() : null;
            }

            @Override
            public void addResourceToExecutionPlan(String shardName, AlertData resource, 
                                                   Map<String, Collection<AlertData>> plan) {
                // Creates the shard's bucket on first use. Using a HashSet means an alert added
                // twice to one shard is kept once.
                Collection<AlertData> collection = plan.get(shardName);
                if (collection == null) {
                    collection = new HashSet<AlertData>();
                    plan.put(shardName, collection);
                }
                
                collection.add(resource);
            }
        }
        
        private AlertDataBasedExecutionPlan(Set<AlertData> alerts) throws Exception {
            super(alerts, new AlertDataAdapter());
        }
    }

    
    /**
     * Builds this node's view of a resource's alerts for sync. It combines alerts in the capped
     * window with recent active alerts. It returns null when the resource is unknown, marked
     * deleted, or not in persistence.
     */
    @Override
    public ShardSyncState getSyncState(Integer resourceId, long startTime, long endTime) {
        init();
        Validate.notNull(resourceId, "resourceId cannot be null");
        long now = System.currentTimeMillis();

        // The window never starts later than now minus START_TIME_CAP. For example, with a
        // one-hour cap and a requested start ten minutes ago, the window starts one hour ago.
        long startTimeCapped = Math.min(now - START_TIME_CAP, startTime);
        final AlertSyncState results = new AlertSyncState(resourceId, startTimeCapped, endTime);
        
        // Reads from the local service directly, because this class's own getAlertsInWindow
        // throws.
        List<AlertData> alerts = alertService.getAlertsInWindow(resourceId, startTimeCapped, endTime);
        if (alerts == null || alerts.isEmpty()) {
            // Replaced with a new list so later additions go into a mutable list that is never
            // null.
            alerts = new ArrayList<AlertData>();
        }
        
        IResourceDataService resSvc = SpringService.getBean(SpringService.Beans.DataService.RESOURCE, IResourceDataService.class);
        ResourceData resData = resSvc.getByInternalId(resourceId);
        if (resData == null) {
            logger.warn("No resource found for intenal id " + resourceId);
            return null;
        }
        // Deleted resources are left out of sync, and null is returned just as for a missing
        // resource.
        if(resData.getFlag().equals(CommonConstants.ResourceFlagEnum.RESOURCE_STATE_DELETE)){
            logger.warn("resouce is marked as deleted: " + resourceId);
            return null;
        }
        
        XDBDocumentID resId = resData.getId();
        List<XDBDocumentID> arg = new ArrayList<XDBDocumentID>();
        Map<XDBDocumentID, Set<AlertData>> activeAlerts = null;
        arg.add(resId);
        try {
            // A null type filter is passed. Only the set under this resource's document id is read
            // afterwards.
            activeAlerts = alertService.getAllActiveAlerts(arg, null);
        } catch (ResourceNotInPersistenceException e) {
            logger.warn("Failed to get all active alerts for resource " + resId + " " + e.getLocalizedMessage());
            return null;
        }
        if (activeAlerts != null) {
            Set<AlertData> relevantActiveAlerts = activeAlerts.get(resId);
            if (relevantActiveAlerts != null && !relevantActiveAlerts.isEmpty()) {
                for(AlertData alert: relevantActiveAlerts) {
                    // Active alerts are added only when they started within PURGE_TIME_CAP of now.
                    // They are added on top of the window alerts, so an alert found by both
                    // lookups appears twice in the list.
                    if(alert.getStartTimeUTC() > now - PURGE_TIME_CAP){
                        alerts.add(alert);
                    }
                }
            }
        }
        results.addAlerts(alerts);
        
        return results;
    }

    /**
     * Counts are computed per shard for the resources it owns and then summed field by field. Null
     * or empty ids or fields return an empty map. Failing to build the plan returns null.
     */
    @Override
    public Map<IAlertDataService.AlertsField, Integer> getAlertCounts(Collection<Integer> resourceIds, 
                                                    Set<IAlertDataService.AlertsField> alertFields) {
        if (resourceIds == null || resourceIds.isEmpty()) {
            return Collections.emptyMap();
        }
        
        if (alertFields == null || alertFields.isEmpty()) {
            return Collections.emptyMap();
        }
        
        ShardingExecutionPlan executionPlan = null;
        try {
            executionPlan = new SimpleShardingExecutionPlan(resourceIds, null);
        }
        catch (Exception e) {
            logger.error(e.getMessage(), e);
            return null;
        }

        final List<Result<Map<IAlertDataService.AlertsField, Integer>>> results 
            = executeForResourcesOnServer("getAlertCounts", Result.class, executionPlan, resourceIds, alertFields);
        if (results == null) {
            throw new RuntimeException("sharded call failed");
        }

        Map<IAlertDataService.AlertsField, Integer> merged = new HashMap<IAlertDataService.AlertsField, Integer>();
        for (Result<Map<IAlertDataService.AlertsField, Integer>> result : results) {
            if (result.isSucceeded() && (result.getValue() != null)) {
                // The first successful map is copied as it is. Every later one is added into it
                // through mergeCounts.
                if (merged.isEmpty()) {
                    merged.putAll(result.getValue());
                }
                else {
                    mergeCounts(merged, result.getValue());
                }
            }
        }

        return merged;
    }
    
    /**
     * Adds map2's counts into map1, which it changes in place. For example, {A=3} merged with
     * {A=2, B=1} becomes {A=5, B=1}. A key that is only in map2 is copied over.
     */
    private static <T> void mergeCounts(Map<T, Integer> map1, Map<T, Integer> map2) {
        for (Map.Entry<T, Integer> entry2 : map2.entrySet()) {
            T field2 = entry2.getKey();
            Integer count2 = entry2.getValue();
            Integer count1 = map1.get(field2);
            if (count1 == null) {
                map1.put(field2, count2);
            }
            else {
                map1.put(field2, count1 + count2);
            }
        }
    }

    /*Alert library size, refreshed at most once per EXPIRATION_TIME*/
    private int getTotalAlertCount(){
        // Refreshes only when more than EXPIRATION_TIME has passed since the last refresh. Within
        // that time the cached static total is returned without any shard call.
        long currentTime = System.currentTimeMillis();
        if ( currentTime - creationTime > EXPIRATION_TIME ){
            totalAlertCount = getAlertLibrarySize();
            creationTime = currentTime;
        }
        return totalAlertCount;
        
    }
    
    /**
     *	Returns total alert Library size across all server nodes
     */
    private int getAlertLibrarySize(){
        // Sums each successful shard's library size. Shards that fail or return no value add
        // nothing to the total.
        final List<Result<Integer>> results = executeOnAll("getAlertLibrarySize", Result.class);
        if (results == null) {
            throw new RuntimeException("sharded call failed");
        }
        int totalCount = 0;
        for (Result<Integer> result : results) {
            if (result.isSucceeded() && (result.getValue() != null)) {
                totalCount = totalCount + result.getValue();
            }
        }
        return totalCount;
    }

    /**
     * The resource id is sent twice: the first picks the shards that hold the resource, and the
     * second is the first argument of the remote insert. The ids from the first successful shard
     * are returned, and the other shards' results are ignored. Empty input, or no successful
     * shard, returns an empty list.
     */
    @Override
    public List<XDBDocumentID> insert(int resourceId, List<AlertData> datas) {
        if (datas == null || datas.isEmpty()) {
            return Collections.emptyList();
        }
        
        List<Result<List<XDBDocumentID>>> results = executeOnAllResourceShards("insert", Result.class, resourceId, resourceId, datas);
        for (Result<List<XDBDocumentID>> result : results) {
            if (result.isSucceeded() && (result.getValue() != null)) {
                return result.getValue();
            }
        }
        
        return Collections.emptyList();
    }

    @Override
    public XDBDocumentID generateIdForAlert(UUID uuid, Integer resourceId, Long startDateUTC) {
        // Id generation always runs on the local service, with no sharding call.
        init();
        return alertService.generateIdForAlert(uuid, resourceId, startDateUTC);
    }

    /**
     * Retrieves the alert locally if this node is the best responder for the resource,
     * otherwise from the shard owning the resource.
     * 
     * @param resourceId The resource ID
     * @param alertId The alert id
     * @return The alert, or null if alertId is null.
     */
    @Override
    public AlertData getAlertByResource(int resourceId, XDBDocumentID alertId) {
        if (alertId == null) {
            return null;
        }

        try {
            // Unlike getMetricViolations, this path asks isBestResponder, not isLocalResource. A
            // local exception is logged and the call falls through to the remote path, so it does
            // not return early.
            if (sharding.isBestResponder(resourceId)) {
                init();
                return alertService.getAlertByResource(resourceId, alertId);
            }
        } 
        catch (Exception e) {
            logger.error("Failed to get alert by resource from local", e);
        }

        // The resource id is used once for routing and once as the first argument of the remote
        // getAlertByResource, which mirrors the local call above.
        final Result<AlertData> result = executeForResource("getAlertByResource", Result.class, resourceId, resourceId, alertId);
        return result.getValue();
    }

    /**
     * Settles alerts that a remote replica and this node both hold under the same UUIDs. It
     * returns the alerts that must be sent back to the remote side. Inserts and updates are
     * written in one new read-write transaction, and synced is set only when something was
     * written.
     */
    @Override
    protected List<AlertData> processDoubtfulData(Set<AlertData> remoteDoubtfulDatas, final long cancelTime, ShardSyncState localState) {
        AlertSyncState alertLocalState = (AlertSyncState)localState;
        final List<AlertData> alertsToInsert = new ArrayList<AlertData>();
        final List<AlertData> alertsToUpdate = new ArrayList<AlertData>();
        List<AlertData> alertsToSendBack = new ArrayList<>();
        for (AlertData remoteDoubtfulData : remoteDoubtfulDatas) {
            // The local state is expected to already contain every doubtful alert. The asserts
            // check this only when assertions are enabled, and without that a miss surfaces later
            // as an empty fetch.
            final Pair<List<UUID>, Boolean> localAlertResult = alertLocalState.getAlert(remoteDoubtfulData);
            List<UUID> localAlertUuids = localAlertResult.getfirst();
            assert (localAlertUuids != null && !localAlertUuids.isEmpty());
            assert (localAlertResult.getsecond());

            List<AlertData> localAlert = null;
            try {
                // A NonTransientDataAccessException is logged, and localAlert stays null. The
                // remote alert is then skipped with a warning.
                localAlert = alertService.fetchByUuid(localAlertUuids, ObjectType.ALERT);
            } catch (NonTransientDataAccessException e) {
                logger.error("DataAccessException while fetching local alert of :" + localAlertUuids,e);
            }
            if (localAlert != null && !localAlert.isEmpty()) {
                for (AlertData alert : localAlert)
                {
                    // Compares info values with null treated as equal to null. Only alerts with
                    // matching info count as duplicates to be resolved by cancellation.
                    if ((alert.getInfo() == null ? remoteDoubtfulData.getInfo() == null :
                        alert.getInfo().equals(remoteDoubtfulData.getInfo()))) {
                        // matching alerts: cancel the one that started later (the local one on equal start times)
                        if (remoteDoubtfulData.getStartTimeUTC() <= alert.getStartTimeUTC()) {
                            // Remote start is at or before local start, so the local alert is
                            // canceled and updated. The remote alert is inserted, and the canceled
                            // local alert is sent back. For example, remote 100 and local 150
                            // cancel the local alert, and equal starts do the same.
                            alert.setCancelTimeUTC(cancelTime);
                            alertsToInsert.add(remoteDoubtfulData);
                            alertsToUpdate.add(alert);
                            alertsToSendBack.add(alert);
                        }
                        else {
                            // Remote start is later, so the remote copy is canceled and inserted
                            // locally. The canceled remote copy and the live local alert are both
                            // sent back.
                            remoteDoubtfulData.setCancelTimeUTC(cancelTime);
                            alertsToInsert.add(remoteDoubtfulData);
                            alertsToSendBack.add(remoteDoubtfulData);                            
                            alertsToSendBack.add(alert);                            
                        }
                    }
                    else {
                        // Info differs, so the alerts are not duplicates. The remote alert is
                        // inserted, and the local one is sent back so the remote side can store
                        // it. With several local alerts, the remote alert is queued once for each
                        // local alert compared.
                        alertsToInsert.add(remoteDoubtfulData);
                        alertsToSendBack.add(alert);
                    }
                }
            } else { 
                logger.warn("Unable to fetch alert with id:" + localAlertUuids + " in local slice");
            }
        }
        if (!alertsToInsert.isEmpty() || !alertsToUpdate.isEmpty()) {
            if (logger.isDebugEnabled()) {
                logger.debug("alerts to insert :" + alertsToInsert);
                logger.debug("alerts to update :" + alertsToUpdate);
            }
            // The inserts run before the updates. Each row failure is logged and skipped, so the
            // other rows are still written in the same transaction.
            PersistenceService.executeInNewTransaction(new CallableVoid() {
                @Override
                public void callVoid() throws Exception {
                    for (AlertData alertToInsert : alertsToInsert) {
                        try {
                            alertService.insert(alertToInsert);
                        } catch (NonTransientDataAccessException e) {
                            logger.error("DataAccessException while insert of doubtful alert of :" + alertToInsert,e);
                        }
                    }
                    for (AlertData alertToUpdate : alertsToUpdate) {
                        try {
                            alertService.update(alertToUpdate);
                        } catch (NonTransientDataAccessException e) {
                            logger.error("DataAccessException while update of doubtful alert of :" + alertToUpdate,e);
                        }
                    }
                } 
            }, TransactionAttribute.READ_WRITE);
            synced = true;
        }
        if (logger.isDebugEnabled()) {
            logger.debug("alerts to send back :" + alertsToSendBack);
        }
        return alertsToSendBack;
    }

    @Override
    protected void processRequestedCancellations(Collection<UUID> requestCancelUuids, long cancelTime) {
        List<AlertData> cancelDatas = null;
        try {
            cancelDatas = alertService.fetchByUuid(requestCancelUuids, ObjectType.ALERT);
        } catch (NonTransientDataAccessException e) {
            logger.error("DataAccessException while getting the requested cancel alerts of :" + requestCancelUuids,e);
        }
        if (cancelDatas == null || cancelDatas.isEmpty()) {
            return;
        }
        for (AlertData data : cancelDatas) {
            data.setCancelTimeUTC(cancelTime);
            try {
                getDataService().update(data);
            } catch (NonTransientDataAccessException e) {
                logger.error("DataAccessException while cancelling alert of :" + data,e);
            }
            // synced is set after each update attempt, including one that threw and was logged.
            synced = true;
        }
    }

    /**
     * Runs on every shard and returns the sum of the successful shards' counts.
     */
    @Override
    public int truncateCanceledAlertsWithRootCauses(long cancelTime) {
        List<Result<Integer>> results = executeOnAll("truncateCanceledAlertsWithRootCauses", Result.class, cancelTime);
        if (results == null) {
            throw new RuntimeException("sharded call failed");
        }

        int totalCount = 0;
        for (Result<Integer> result : results) {
            if (result.isSucceeded() && (result.getValue() != null)) {
                totalCount = totalCount + result.getValue();
            }
        }

        return totalCount;
    }

    @Override
    public void updateByResource(int sourceResourceId, int targetResourceId) {
        throw new RuntimeException("updateByResource not supported across shards");
    }
    
	@Override
	public void insertIfNotExist(Collection<AlertData> data) {
        throw new RuntimeException("insertIfNotExist not supported across shards");
	}
    
    /**
     * Returns true as soon as one shard reports no failure. Shards that fail before that are
     * logged at info level. False is returned for empty ids, a failed fan-out, or when every shard
     * failed.
     */
    @Override
    public boolean cancelAlerts(int resourceId, List<UUID> alertIds, long cancelTime) {
        if (alertIds == null || alertIds.isEmpty()) {
            return false;
        }
        
        List<PlatformResult> results = executeOnAllResourceShards("cancelAlerts", Result.class, resourceId, resourceId, alertIds, cancelTime);
        if (results == null) {
            logger.error("sharded call cancelAlerts failed");
            return false;
        }
        
        for (PlatformResult result : results) {
            // return first successful
            if (result.anyFailure()) {
                logger.info(result.formatErrorMessage("failed to cancel alerts " + alertIds + " on resource " + resourceId));
            }
            else {
                return true;
            }
        }
        
        return false;
    }

	/**
	 * Union of the resource UUIDs that every shard reports for the spec. The set removes
	 * duplicates, so the shard ordering does not affect the result.
	 */
	@Override
	public ResourceIdSearchResult getAlertResourceIds(AlertQuerySpec spec) {
        final List<Result<ResourceIdSearchResult>> results = executeOnAll("getAlertResourceIds", Result.class, spec);
        if (results == null) {
            throw new RuntimeException("sharded call failed");
        }

        Set<UUID> resourceIds = new HashSet<UUID>();
        for (ResourceIdSearchResult resIdSearchRslt : getOrderedListForResIdSearchResult(results)) {
            if(resIdSearchRslt.resourceIds != null && !resIdSearchRslt.resourceIds.isEmpty()){
            	resourceIds.addAll(resIdSearchRslt.resourceIds);	
            }
        }

        return new ResourceIdSearchResult(resourceIds);
	}
}
