/*
 * Routes root-cause queries either to the local root-cause service or to other shards, and merges
 * what the shards return. Single-resource lookups use the inherited sharding object to check
 * whether the resource is local and, if not, run the named server method remotely through
 * executeForResource. Aggregate queries fan out with executeOnAll or with a
 * SimpleShardingExecutionPlan, skip shard results that failed or carry no value, and combine the
 * rest. Operations on individual stored objects throw, while getSyncState reads only the local
 * service. The local service is fetched lazily from Spring by init and shared by every local path.
 */
package com.vmware.statsplatform.persistence.sharding;

import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.alarm.AlarmData;
import com.vmware.statsplatform.persistence.alarm.IEmbeddedAbstractDataService;
import com.vmware.statsplatform.persistence.cache.CachedResourceData;
import com.vmware.statsplatform.persistence.rootcause.IRootCauseDataService;
import com.vmware.statsplatform.persistence.rootcause.RootCauseData;
import com.vmware.vcops.platform.api.model.alarm.ResourceRootCause;
import com.vmware.vcops.platform.api.model.alarm.SymptomAffectSize;
import com.vmware.vcops.platform.api.model.common.result.Result;
import com.vmware.vcops.platform.common.ObjectType;
import com.vmware.vcops.platform.common.XDBDocumentID;
import com.vmware.vcops.platform.common.sharding.ShardingExecutionPlan;
import com.vmware.vcops.platform.common.sharding.ShardingGemfireFunctionExecutor;
import com.vmware.vcops.platform.common.sharding.SimpleShardingExecutionPlan;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang.Validate;
import org.apache.log4j.Logger;

public class RootCauseShardingClient extends EmbeddedShardingClient<RootCauseData> implements IRootCauseDataService {
    protected static final Logger logger = Logger.getLogger(RootCauseShardingClient.class);

    /**
     * Local root-cause service bean, loaded by init; each method here that calls it directly calls
     * init first.
     */
    private IRootCauseDataService rootCauseService;

    public RootCauseShardingClient() {
        // Hands the superclass the shard-server and sync-support interface types for root-cause
        // data.
        super(RootCauseShardServerInterface.class, RootCauseShardingSupportServerInterface.class);
    }

    private void init() {
        if (rootCauseService != null) {
            return;
        }

        synchronized (this) {
            if (rootCauseService == null) {
                rootCauseService = (IRootCauseDataService) SpringService.getInstance().getBean(SpringService.Beans.DataService.ROOT_CAUSE);
            }
        }
    }

    @Override
    protected int getResourceId(RootCauseData data) {
        // Converts the record's document ID to the integer resource ID the sharding layer routes
        // by.
        return ShardingGemfireFunctionExecutor.getInternalResourceId(data.getResourceID());
    }

    @Override
    protected IEmbeddedAbstractDataService<RootCauseData> getDataService() {
        init();
        return rootCauseService;
    }

    @Override
    protected ObjectType getObjectType() {
        return ObjectType.ROOT_CAUSE;
    }

    @Override
    public List<CachedResourceData> getRootCauseResourcesListFromCache(XDBDocumentID resourceId, int levels){
        // A null key yields null, unlike the empty list returned when the local call fails.
        if(resourceId == null){
            return null;
        }

        int resourceIdInt = ShardingGemfireFunctionExecutor.getInternalResourceId(resourceId);
        try {
            // Local resources are served by the local service directly; any exception from the
            // locality check or the call is logged and turned into an empty list, so it never
            // falls through to the remote path.
            if(sharding.isLocalResource(resourceIdInt)){
                init();
                List<CachedResourceData> result = rootCauseService.getRootCauseResourcesListFromCache(resourceId, levels);
                if (logger.isDebugEnabled()){
                    logger.debug("local getRootCauseResourcesListFromCache succeded: " + result);
                }
                return result;
            }
        }catch(Exception e){
            logger.error(e.getMessage(), e);
            return Collections.emptyList();
        }

        // Non-local resources run the same named method on the owning shard with the original key
        // and depth.
        Result<List<CachedResourceData>> result = executeForResource("getRootCauseResourcesListFromCache",
                Result.class,
                resourceIdInt,
                resourceId,
                levels);
        return result.getValue();
    }

    @Override
    public List<AlarmData> getRootCauseContextAlarms(long startTimeUTC, long endTimeUTC, Long alarmsActivityTime,
            boolean startTimeChecking, List<XDBDocumentID> resourceIdList, Set<Integer> excludeMetrics) {
        List<?> results = executeOnAll("getRootCauseContextAlarms", Result.class,
                startTimeUTC, endTimeUTC, alarmsActivityTime, startTimeChecking, resourceIdList, excludeMetrics);
        // A null result list means the fan-out itself failed and is raised as an exception,
        // whereas an individual failed shard is skipped below.
        if (results == null) {
            throw new RuntimeException("sharded call failed");
        }

        List<AlarmData> merged = new ArrayList<AlarmData>();
        // Successful lists are concatenated in the order the shard results arrive, with no
        // de-duplication.
        for (Result<List<AlarmData>> result : (List<Result<List<AlarmData>>>) results) {
            if (result.isSucceeded() && result.getValue() != null) {
                merged.addAll(result.getValue());
            }
        }

        return merged;
    }

    @Override
    public ShardSyncState getSyncState(Integer resourceId, long startTime, long endTime) {
        init();
        // The local service is resolved before the null check, so a null resourceId still triggers
        // the bean lookup.
        Validate.notNull(resourceId, "resourceId cannot be null");

        long now = System.currentTimeMillis();
        // The window start is never later than now minus 30 days; endTime is not capped.
        long startTimeCapped = Math.min(now - START_TIME_CAP, startTime);

        if (logger.isDebugEnabled()) {
            logger.debug("getting sync state for resource=" + resourceId + " [" + startTimeCapped + ", " + endTime + "]");
        }
        // The state carries the capped start, the same window used for the query below.
        RootCauseSyncState results = new RootCauseSyncState(resourceId, startTimeCapped, endTime);
        // Reads through the local service rather than this class's own getRootCauseInWindow, which
        // throws.
        List<RootCauseData> rootCauses = rootCauseService.getRootCauseInWindow(resourceId, startTimeCapped, endTime);
        results.addRootCauses(rootCauses);

        return results;
    }

    @Override
    public void updateIfNewer(RootCauseData object) {
        // This and the other per-object operations below always throw; this client does not route
        // them across shards.
        throw new RuntimeException("updateIfNewer not supported across shards");
    }

    @Override
    public List<RootCauseData> fetchByUuid(Collection<UUID> ids, ObjectType obj) {
        throw new RuntimeException("fetchByUuid not supported across shards");
    }

    @Override
    public List<RootCauseData> fetchByUuidPrimaryAndRedundant(Collection<UUID> ids, ObjectType obj) {
        throw new RuntimeException("fetchByUuidPrimaryAndRedundant not supported across shards");
    }

    @Override
    public List<RootCauseData> getRootCauseInWindow(Integer resourceId, long start, long end) {
        throw new RuntimeException("getRootCauseInWindow not supported across shards");
    }

    @Override
    public List<UUID> getByResourceId(Integer resourceId) {
        throw new RuntimeException("getByResourceId not supported across shards");
    }

    @Override
    public int truncateByResource(Integer resourceId) {
        throw new RuntimeException("truncateByResource not supported across shards");
    }

    /* (non-Javadoc)
     * @see IRootCauseDataService#getTopNRootCauseMetric(java.util.Collection, java.lang.Long, java.lang.Long, int)
     */
    @SuppressWarnings("unchecked")
    @Override
    public Collection<SymptomAffectSize> getTopNRootCauseMetric(Collection<Integer> resourceIds, Long startUtc, Long endUtc, int numberOfMetrics) {
        // No resources means an empty result, while a failure to build the execution plan returns
        // null instead.
        if (resourceIds == null || resourceIds.isEmpty()) {
            return Collections.emptyList();
        }

        ShardingExecutionPlan executionPlan = null;
        try {
            // The plan is built from the requested resource IDs alone; construction errors are
            // logged, not thrown.
            executionPlan = new SimpleShardingExecutionPlan(resourceIds, null); // XXX which server to execute on?
        }
        catch (Exception e) {
            logger.error(e.getMessage(), e);
            return null;
        }

        List<?> results = executeForResourcesOnServer("getTopNRootCauseMetric", Result.class, executionPlan, resourceIds, startUtc, endUtc, numberOfMetrics);

        if (results == null) {
            throw new RuntimeException("sharded call failed");
        }

        // Entries are merged by symptom ID by adding counts and sums into the first object seen,
        // e.g. shard A's S with count 2 and sum 10 plus shard B's S with count 3 and sum 5 gives S
        // with count 5 and sum 15.
        Map<String, SymptomAffectSize> merged = new HashMap<String, SymptomAffectSize>();
        for (Result<List<SymptomAffectSize>> result : (List<Result<List<SymptomAffectSize>>>) results) {
            if (result.isSucceeded() && result.getValue() != null) {
                for (SymptomAffectSize r : result.getValue()) {
                    if (merged.containsKey(r.getSymptomId())) {
                        SymptomAffectSize old = merged.get(r.getSymptomId());
                        old.setCount(old.getCount() + r.getCount());
                        old.setSum(old.getSum() + r.getSum());
                    }
                    else {
                        merged.put(r.getSymptomId(), r);
                    }
                }
            }
        }

        // The result is the map's value view, so its order is not defined.
        return merged.values();
    }

    /* (non-Javadoc)
     * @see IRootCauseDataService#getTopNRootCauseResources(java.util.Collection, java.lang.Long, java.lang.Long, int)
     */
    @SuppressWarnings("unchecked")
    @Override
    public List<ResourceRootCause> getTopNRootCauseResources(Collection<Integer> resourceIds, Long startUtc, Long endUtc, int topN) {
        if (resourceIds == null || resourceIds.isEmpty()) {
            return Collections.emptyList();
        }

        ShardingExecutionPlan executionPlan = null;
        try {
            executionPlan = new SimpleShardingExecutionPlan(resourceIds, null); // XXX which server to execute on?
        }
        catch (Exception e) {
            logger.error(e.getMessage(), e);
            return null;
        }

        List<?> results = executeForResourcesOnServer("getTopNRootCauseResources", Result.class, executionPlan, resourceIds, startUtc, endUtc, topN);

        if (results == null) {
            throw new RuntimeException("sharded call failed");
        }

        // The first successful list is taken as is; every later one is combined with the running
        // list through AlarmShardingClient.mergeSort, which receives topN.
        List<ResourceRootCause> merged = new ArrayList<ResourceRootCause>();
        for (Result<List<ResourceRootCause>> result : (List<Result<List<ResourceRootCause>>>) results) {
            if (result.isSucceeded() && result.getValue() != null) {
                if (merged.isEmpty()) {
                    merged.addAll(result.getValue());
                }
                else {
                    merged = AlarmShardingClient.mergeSort(merged, result.getValue(), topN);
                }
            }
        }

        return merged;
    }

    /**
     * No per-resource adjustment is applied to root-cause records before merging.
     */
    @Override
    protected void updateDataForMerge(List<RootCauseData> data, int resourceId) {
        // does nothing
    }

    @Override
    public List<XDBDocumentID> getDocIdByResourceId(Integer id) {
        // Always returns null rather than an empty list; callers must handle null.
        return null;
    }

}
