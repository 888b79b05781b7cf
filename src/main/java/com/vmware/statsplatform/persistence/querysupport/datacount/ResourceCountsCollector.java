/*
 * Counts cached resources in a single pass. Internal resources are skipped, and so is any resource
 * outside the optional resourceKeyUuids filter. Every selected counter sees each resource that is
 * kept. Afterwards the scalar totals go into result.dataCounts and the per-kind totals into
 * countsByKinds and virtEnvCountsByKinds. The method returns the kept resources keyed by UUID for
 * the alert and alarm step.
 */
package com.vmware.statsplatform.persistence.querysupport.datacount;

import com.integrien.alive.common.PlatformConstants;
import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.cache.CachedResourceData;
import com.vmware.statsplatform.persistence.cache.ResourceCache;
import com.vmware.statsplatform.persistence.querysupport.datacount.counter.ResourceApplicationCounter;
import com.vmware.statsplatform.persistence.querysupport.datacount.counter.ResourceCollectingCounter;
import com.vmware.statsplatform.persistence.querysupport.datacount.counter.ResourceConfiguredCounter;
import com.vmware.statsplatform.persistence.querysupport.datacount.counter.ResourceCustomGroupsCounter;
import com.vmware.statsplatform.persistence.querysupport.datacount.counter.ResourceExistingVirtKindCounter;
import com.vmware.statsplatform.persistence.querysupport.datacount.counter.ResourceInMaintenanceCounter;
import com.vmware.statsplatform.persistence.querysupport.datacount.counter.ResourceKindCounter;
import com.vmware.statsplatform.persistence.querysupport.datacount.counter.ResourceNotCollectingCounter;
import com.vmware.statsplatform.persistence.querysupport.datacount.counter.ResourceParentCounter;
import com.vmware.statsplatform.persistence.querysupport.datacount.counter.ResourceTierCounter;
import com.vmware.statsplatform.persistence.resource.IResourceDataCachingService;
import com.vmware.statsplatform.persistence.resource.ResourceKey;
import com.vmware.vcops.common.util.count.collector.DataCountCollectorBase;
import com.vmware.vcops.common.util.count.collector.DataCounter;
import com.vmware.vcops.platform.api.PlatformTracer;
import com.vmware.vcops.platform.api.model.common.ResourceKeyUuid;
import com.vmware.vcops.platform.api.model.common.param.DataCountsParam;
import com.vmware.vcops.platform.api.model.common.result.DataCountsResult;
import com.vmware.vcops.platform.common.ResourceKindKey;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

class ResourceCountsCollector extends DataCountCollectorBase {

    // resource counters, called for each cached resource
    private static Map<DataCountsParam.DataTypeEnum, Class<? extends DataCounter<CachedResourceData>>> resourceCounters;
    
    static {
        resourceCounters = new HashMap<DataCountsParam.DataTypeEnum, Class<? extends DataCounter<CachedResourceData>>>(8);
        resourceCounters.put(DataCountsParam.DataTypeEnum.RESOURCES_CONFIGURED, ResourceConfiguredCounter.class);
        resourceCounters.put(DataCountsParam.DataTypeEnum.RESOURCES_COLLECTING, ResourceCollectingCounter.class);
        resourceCounters.put(DataCountsParam.DataTypeEnum.RESOURCES_NOT_COLLECTING, ResourceNotCollectingCounter.class);
        resourceCounters.put(DataCountsParam.DataTypeEnum.RESOURCES_IN_MAINTENANCE, ResourceInMaintenanceCounter.class);
        resourceCounters.put(DataCountsParam.DataTypeEnum.RESOURCES_APPLICATIONS, ResourceApplicationCounter.class);
        resourceCounters.put(DataCountsParam.DataTypeEnum.RESOURCES_TIERS, ResourceTierCounter.class);
        resourceCounters.put(DataCountsParam.DataTypeEnum.RESOURCES_CONTAINERS, ResourceParentCounter.class);
        resourceCounters.put(DataCountsParam.DataTypeEnum.RESOURCES_CUSTOM_GROUPS, ResourceCustomGroupsCounter.class);
        // RESOURCE_KINDS maps to ResourceKindCounter, which collectResourceCounts also reuses for
        // the per-kind counts.
        resourceCounters.put(DataCountsParam.DataTypeEnum.RESOURCE_KINDS, ResourceKindCounter.class);
    }
    
    private final DataCountsParam param;
    
    ResourceCountsCollector(DataCountsParam param) {
        assert param != null;
        this.param = param;
    }
    
    Map<UUID, CachedResourceData> collectResourceCounts(DataCountsResult result, PlatformTracer parentTracer) {
        final PlatformTracer tracer = newTracer(parentTracer, "collectResourceCounts");
        final Map<DataCountsParam.DataTypeEnum, DataCounter<CachedResourceData>> resourceCounterObjects
            = getCounterObjects(this.param.dataTypes, ResourceCountsCollector.resourceCounters);
        assert resourceCounterObjects != null;
        // The counters are copied into a separate list so that the extra per-kind counters can be
        // run without being added to resourceCounterObjects. Only that map is passed to
        // fillCollectedCounts.
        Collection<DataCounter<CachedResourceData>> resourceCounters = new ArrayList<DataCounter<CachedResourceData>>(resourceCounterObjects.values());
        ResourceKindCounter rkCounter = null;
        ResourceExistingVirtKindCounter virtRkCounter = null;
        // If RESOURCE_KINDS was also requested, its counter is reused so resources are not counted
        // twice by kind. Otherwise a new counter is added to the run list only.
        if (this.param.getCountsByKinds) {
            DataCounter<CachedResourceData> dataCounter = resourceCounterObjects.get(DataCountsParam.DataTypeEnum.RESOURCE_KINDS);
            if (dataCounter != null) {
                assert (dataCounter instanceof ResourceKindCounter);
                rkCounter = (ResourceKindCounter)dataCounter;
            } else {
                rkCounter = new ResourceKindCounter();
                resourceCounters.add(rkCounter);
            }
        }
        if (this.param.getVirtEnvCountsByKinds) {
            // The virtual-environment counter is never in the registry, so it is always created
            // here and run from the list.
            virtRkCounter = new ResourceExistingVirtKindCounter();
            resourceCounters.add(virtRkCounter);
        }
        final IResourceDataCachingService cachingService
            = SpringService.getBean(SpringService.Beans.DataService.LOCAL_CACHING, IResourceDataCachingService.class);
        final ResourceCache resourceCache = cachingService.getResourceCache();
        Collection<CachedResourceData> allCachedResourceData = resourceCache.getAllCachedResourceData(true);
        assert allCachedResourceData != null;
        // The map is sized for every cached resource, which is the most it can hold.
        Map<UUID, CachedResourceData> resUuidCachedResourcesMap = new HashMap<UUID, CachedResourceData>(allCachedResourceData.size());
        PlatformTracer crdCycleTracer = newTracer(tracer, "cached resource data cycle");
        for (CachedResourceData oneCachedResourceData : allCachedResourceData) {
            if (skipResource(oneCachedResourceData)) {
                continue;
            }
            UUID resUuid = oneCachedResourceData.getUuid();
            // Two cached entries with the same UUID leave only the later one in the map, although
            // the counters see both.
            resUuidCachedResourcesMap.put(resUuid, oneCachedResourceData);
            runCounters(oneCachedResourceData, resourceCounters);
        }
        crdCycleTracer.end();
        // Totals are copied only after the loop, once every counter has seen every kept resource.
        fillCollectedCounts(result.dataCounts, resourceCounterObjects);
        if (rkCounter != null) {
            Map<ResourceKindKey, Integer> resCountsByResKnds = rkCounter.getResCountsByResKnds();
            assert resCountsByResKnds != null;
            // putAll replaces any kind key that is already in the result with this call's count.
            result.countsByKinds.putAll(resCountsByResKnds);
        }
        if (virtRkCounter != null) {
            Map<ResourceKindKey, Integer> resCountsByResKnds = virtRkCounter.getResCountsByResKnds();
            assert resCountsByResKnds != null;
            result.virtEnvCountsByKinds.putAll(resCountsByResKnds);
        }
        tracer.end();
        return resUuidCachedResourcesMap;
    }

    /**
     * Internal adapter kinds are always skipped. With no filter every other resource is kept. With
     * a filter a resource is kept only if some entry matches its UUID or its resource key, so an
     * empty filter list skips every resource. For example, a filter with only a UUID keeps the one
     * resource with that UUID and skips all others.
     */
    private boolean skipResource(CachedResourceData cachedResourceData) {
        if (PlatformConstants.isInternalResource(cachedResourceData.getAdapterKind())) {
            return true;
        }
        UUID uuid = cachedResourceData.getUuid();
        ResourceKey resKey = cachedResourceData.getResourceKey();
        if (this.param.resourceKeyUuids != null) {
            for (ResourceKeyUuid resourceKeyUuid : this.param.resourceKeyUuids) {
                if ((resourceKeyUuid.resourceUuid != null) && (resourceKeyUuid.resourceUuid.equals(uuid))) {
                    return false;
                }
                if ((resourceKeyUuid.resourceKey != null) && (resourceKeyUuid.resourceKey.equals(resKey))) {
                    return false;
                }
            }
            return true;
        } else {
            return false;
        }
    }
}
