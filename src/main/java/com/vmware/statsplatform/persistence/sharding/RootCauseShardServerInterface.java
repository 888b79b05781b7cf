package com.vmware.statsplatform.persistence.sharding;

import com.vmware.statsplatform.persistence.alarm.AlarmData;
import com.vmware.statsplatform.persistence.cache.CachedResourceData;
import com.vmware.statsplatform.persistence.rootcause.RootCauseData;
import com.vmware.vcops.platform.api.model.alarm.ResourceRootCause;
import com.vmware.vcops.platform.api.model.alarm.SymptomAffectSize;
import com.vmware.vcops.platform.api.model.common.result.Result;
import com.vmware.vcops.platform.common.XDBDocumentID;

import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Embedded client/server implementation See {@link EmbeddedShardServerInterface}
 */
public interface RootCauseShardServerInterface extends EmbeddedShardServerInterface<RootCauseData> {

    /**
     * Get the root cause resources of the given resource from the cache
     */
    Result<List<CachedResourceData>> getRootCauseResourcesListFromCache(XDBDocumentID resourceKey, int levels);

    /**
     * Get root cause context alarms
     *
     * @param startTimeChecking whether checking start time
     */
    Result<List<AlarmData>> getRootCauseContextAlarms(long startTimeUTC, long endTimeUTC, Long alarmsActivityTime, boolean startTimeChecking,
            List<XDBDocumentID> resourceIdList, Set<Integer> excludeMetrics);

    /**
     * Get hotspot metric list for all resources
     *
     * @param startUtc
     *            root cause start time
     * @param endUtc
     *            root cause end time
     */
    Result<List<SymptomAffectSize>> getTopNRootCauseMetric(Collection<Integer> resourceIds, Long startUtc, Long endUtc, int numberOfMetrics);

    /**
     * Get the resources that rank as top root causes among the given resource ids between startUtc
     * and endUtc, at most topN of them. Results come wrapped in Result so the client can skip a
     * shard that failed and merge the rest.
     */
    Result<List<ResourceRootCause>> getTopNRootCauseResources(Collection<Integer> resourceIds, Long startUtc, Long endUtc, int topN);
}
