/*
 * Adds alert and alarm counts to a DataCountsResult for a set of resource UUIDs. The UUIDs are
 * mapped once to internal resource ids through the local caching service, and the alert and alarm
 * steps share that id set. Alert counts come from the alert sharding client, but only for the
 * alert fields the requested data types select. The active alarm count comes from the alarm
 * sharding client, but only when ALARMS_ACTIVE is requested. Each step is timed in a tracer nested
 * under the caller's tracer.
 */
package com.vmware.statsplatform.persistence.querysupport.datacount;

import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.alarm.IAlarmDataService;
import com.vmware.statsplatform.persistence.alert.IAlertDataService;
import com.vmware.statsplatform.persistence.resource.IResourceDataCachingService;
import com.vmware.vcops.common.util.count.collector.DataCountCollectorBase;
import com.vmware.vcops.platform.api.PlatformTracer;
import com.vmware.vcops.platform.api.model.common.param.DataCountsParam;
import com.vmware.vcops.platform.api.model.common.result.DataCountsResult;
import com.vmware.vcops.platform.common.XDBDocumentID;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class AlertAlarmCountsCollector extends DataCountCollectorBase {

    private DataCountsParam param;
    
    AlertAlarmCountsCollector(DataCountsParam param) {
        assert param != null;
        this.param = param;
    }
    
    void collectAlertAlarmCounts(DataCountsResult result, Set<UUID> resUuids, PlatformTracer parentTracer) {
        assert result != null;
        assert resUuids != null;
        final PlatformTracer tracer = newTracer(parentTracer, "fetchAndFillAlertAlarmCounts"); 
        // With no requested data types there is nothing to count. The tracer is still ended so the
        // trace stays closed.
        if (this.param.dataTypes == null || this.param.dataTypes.isEmpty()) { 
            tracer.end();
            return; 
        }
        Set<Integer> resourceIds = null;
        // Maps the requested data types to alert fields; an empty result skips the alert query
        // entirely.
        Set<IAlertDataService.AlertsField> alertFields = IAlertDataService.AlertsField.getAlertFields(this.param.dataTypes);
        if (alertFields != null && !alertFields.isEmpty()) {
            PlatformTracer alertFieldsTracer = newTracer(tracer, "fetch alert counts");
            // The id lookup runs here only when alert counts are needed, and the result is kept
            // for the alarm step below.
            resourceIds = getResourceInternalIds(resUuids, alertFieldsTracer);
            assert resourceIds != null;
            
            IAlertDataService alertSvc = SpringService.getBean(SpringService.Beans.DataService.ALERT_SHARDING_CLIENT, IAlertDataService.class);
            Map<IAlertDataService.AlertsField, Integer> alertCountsMap = alertSvc.getAlertCounts(resourceIds, alertFields);
            if (alertCountsMap != null && !alertCountsMap.isEmpty()) {
                for (Map.Entry<IAlertDataService.AlertsField, Integer> alertCountEntry : alertCountsMap.entrySet()) {
                    Integer prevValue = result.dataCounts.put(alertCountEntry.getKey().dataField, alertCountEntry.getValue());
                    // Each alert field must land on a data count key that nothing has written yet;
                    // the assertion checks that no two fields share a key.
                    assert prevValue == null;
                }
            }
            alertFieldsTracer.end();
        }
        if (this.param.dataTypes.contains(DataCountsParam.DataTypeEnum.ALARMS_ACTIVE)) {
            PlatformTracer alarmFieldsTracer = newTracer(tracer, "fetch alarm counts");
            // Ids are looked up only if the alert step did not already do so, so the caching
            // service is queried at most once per call.
            if (resourceIds == null) {
                resourceIds = getResourceInternalIds(resUuids, alarmFieldsTracer);
            }

            IAlarmDataService alarmSvc = SpringService.getBean(SpringService.Beans.DataService.ALARM_SHARDING_CLIENT, IAlarmDataService.class);
            Integer alrmCnt = alarmSvc.getActiveAlarmCount(resourceIds);
            // A missing count is stored as 0, so a requested ALARMS_ACTIVE always has an entry in
            // the result.
            if (alrmCnt == null) {
                alrmCnt = 0;
            }
            result.dataCounts.put(DataCountsParam.DataTypeEnum.ALARMS_ACTIVE, alrmCnt);
            alarmFieldsTracer.end();
        }
        tracer.end();
    }

    /**
     * Resolves each UUID, passed as its string form, to a document id and keeps the internal id.
     * The result is a set, so resources with the same internal id count once, and an empty UUID
     * set gives an empty id set.
     */
    private Set<Integer> getResourceInternalIds(Set<UUID> resUuids, PlatformTracer parentTracer) {
        assert resUuids != null;
        PlatformTracer resIntIdsTracer = newTracer(parentTracer, "getResourceInternalIds");
        Set<Integer> resourceIds = new HashSet<Integer>(resUuids.size());
        final IResourceDataCachingService localResourceDataCachingService
            = SpringService.getBean(SpringService.Beans.DataService.LOCAL_CACHING, IResourceDataCachingService.class);
        for (java.util.UUID resUUID : resUuids) {
            XDBDocumentID resourceDocId = localResourceDataCachingService.getIdByUUID(resUUID.toString());
            resourceIds.add(resourceDocId.getInternalId());
        }
        resIntIdsTracer.end();
        return resourceIds;
    }
}
