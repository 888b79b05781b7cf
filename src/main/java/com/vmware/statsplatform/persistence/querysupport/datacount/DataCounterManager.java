/*
 * Entry point for data counting. It creates the root tracer and attaches it to the result, and
 * returns the empty result when nothing is requested. Otherwise it counts resources first and then
 * counts alerts and alarms over the UUIDs of the resources the resource step kept. That order is
 * required, because the alert step's input is the map the resource step returns.
 */
package com.vmware.statsplatform.persistence.querysupport.datacount;

import com.vmware.statsplatform.persistence.cache.CachedResourceData;
import com.vmware.vcops.platform.api.PlatformTracer;
import com.vmware.vcops.platform.api.model.common.param.DataCountsParam;
import com.vmware.vcops.platform.api.model.common.result.DataCountsResult;

import java.util.Map;
import java.util.UUID;

public class DataCounterManager {
    
    private final DataCountsParam param;

    /**
     * Tracer names take the form "DataCounterManager.collect". A null parent makes the tracer a
     * root tracer, while a non-null parent records it as a child.
     */
    private static PlatformTracer newTracer(PlatformTracer parentTracer, String funcName) {
        PlatformTracer result = new PlatformTracer(DataCounterManager.class.getSimpleName() + "." + funcName);
        if (parentTracer != null) {
            parentTracer.add(result);
        }
        return result;
    }
    
    public DataCounterManager(DataCountsParam param) {
        this.param = param;
    }
    
    public DataCountsResult collect() {
        PlatformTracer tracer = newTracer(null, "collect");
        final DataCountsResult result = new DataCountsResult();
        result.setTracer(tracer);
        // A null param gives an empty result whose tracer has already ended, instead of an
        // exception.
        if (this.param == null) { 
            tracer.end();
            return result; 
        }
        // Counting goes ahead if data types are listed or either per-kind flag is set; any one of
        // the three is enough.
        if ((this.param.dataTypes == null || this.param.dataTypes.isEmpty())
            && !this.param.getCountsByKinds && ! this.param.getVirtEnvCountsByKinds) {
            tracer.end();
            return result; 
       }
        ResourceCountsCollector resourceCountsCollector = new ResourceCountsCollector(this.param);
        Map<UUID, CachedResourceData> resUuidCachedResourcesMap = resourceCountsCollector.collectResourceCounts(result, tracer);
        AlertAlarmCountsCollector alertAlarmCountsCollector = new AlertAlarmCountsCollector(this.param);
        // Only resources that skipResource kept are passed on, so alerts and alarms are counted
        // for the same filtered set of resources.
        alertAlarmCountsCollector.collectAlertAlarmCounts(result, resUuidCachedResourcesMap.keySet(), tracer);
        tracer.end();
        return result;
    }

}
