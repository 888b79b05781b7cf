/*
 * Answers root cause queries on this shard by forwarding each one to the local root cause data
 * service from the inherited service(). Each query hands its call name and a deferred service call
 * to the inherited result helper, whose Result it returns. The constructor binds the server to the
 * ROOT_CAUSE data service bean and its interface, and every query method passes its arguments
 * through unchanged.
 */
package com.vmware.statsplatform.persistence.sharding;

import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.alarm.AlarmData;
import com.vmware.statsplatform.persistence.cache.CachedResourceData;
import com.vmware.statsplatform.persistence.rootcause.IRootCauseDataService;
import com.vmware.statsplatform.persistence.rootcause.RootCauseData;
import com.vmware.vcops.platform.api.model.alarm.ResourceRootCause;
import com.vmware.vcops.platform.api.model.alarm.SymptomAffectSize;
import com.vmware.vcops.platform.api.model.common.result.Result;
import com.vmware.vcops.platform.common.XDBDocumentID;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Serves {@link RootCauseShardingClient} calls on this shard from the local root cause data service.
 */
public class RootCauseShardServer extends EmbeddedShardServer<RootCauseData, IRootCauseDataService>
      implements RootCauseShardServerInterface {

   public RootCauseShardServer() {
      super(SpringService.Beans.DataService.ROOT_CAUSE, IRootCauseDataService.class);
   }

   @Override
   public Result<List<CachedResourceData>> getRootCauseResourcesListFromCache(XDBDocumentID resourceKey, int levels) {
      // The lambda defers the service call until the helper runs it, so the call happens inside
      // the helper rather than before it.
      return result("getRootCauseResourcesListFromCache",
            () -> service().getRootCauseResourcesListFromCache(resourceKey, levels));
   }

   @Override
   public Result<List<AlarmData>> getRootCauseContextAlarms(long startTimeUTC, long endTimeUTC,
         Long alarmsActivityTime, boolean startTimeChecking, List<XDBDocumentID> resourceIdList,
         Set<Integer> excludeMetrics) {
      return result("getRootCauseContextAlarms", () -> service().getRootCauseContextAlarms(startTimeUTC, endTimeUTC,
            alarmsActivityTime, startTimeChecking, resourceIdList, excludeMetrics));
   }

   @Override
   public Result<List<SymptomAffectSize>> getTopNRootCauseMetric(Collection<Integer> resourceIds, Long startUtc,
         Long endUtc, int numberOfMetrics) {
      return result("getTopNRootCauseMetric", () -> {
         Collection<SymptomAffectSize> metrics = service().getTopNRootCauseMetric(resourceIds, startUtc, endUtc,
               numberOfMetrics);
         // The service returns a Collection but the Result must hold a List, so the metrics are
         // copied into a new ArrayList in the Collection's iteration order; a null from the
         // service stays null rather than becoming an empty list.
         return (metrics == null) ? null : new ArrayList<SymptomAffectSize>(metrics);
      });
   }

   @Override
   public Result<List<ResourceRootCause>> getTopNRootCauseResources(Collection<Integer> resourceIds, Long startUtc,
         Long endUtc, int topN) {
      // Unlike the metric query, this list is passed on exactly as the service returns it, with no
      // copy or null check.
      return result("getTopNRootCauseResources",
            () -> service().getTopNRootCauseResources(resourceIds, startUtc, endUtc, topN));
   }
}
