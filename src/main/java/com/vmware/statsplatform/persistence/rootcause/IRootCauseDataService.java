package com.vmware.statsplatform.persistence.rootcause;

import com.vmware.statsplatform.persistence.alarm.AlarmData;
import com.vmware.statsplatform.persistence.alarm.IEmbeddedAbstractDataService;
import com.vmware.statsplatform.persistence.cache.CachedResourceData;
import com.vmware.vcops.platform.api.model.alarm.ResourceRootCause;
import com.vmware.vcops.platform.api.model.alarm.SymptomAffectSize;
import com.vmware.vcops.platform.common.XDBDocumentID;

import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Lookups here take either an XDBDocumentID or a plain Integer resource id, so callers must match
 * the id form each method expects.
 */
public interface IRootCauseDataService extends IEmbeddedAbstractDataService<RootCauseData> {

    /**
     * The limit bounds how many cached resources are returned for the given resource.
     */
    List<CachedResourceData> getRootCauseResourcesListFromCache(XDBDocumentID resourceId, int limit);

    /**
     * Get a list of contextual alarms (alarms overlapping the alarm with the given documentId)
     *
     * @param finalEndtime Final end time of the alarm from the alarm data
     * @param alarmStartTime Alarm start time from alarm data
     * @param alarmCancelTime The time when the alarm was canceled
     * @param canceled whether the alarm is canceled
     * @param alarmBacklink all affected ids of the alarm
     * @param relatedResources the list of top related resources for all impacted resources
     *
     * @return the relevant contextual alarms
     */
    List<AlarmData>
            getRootCauseContextAlarms( long finalEndtime, long alarmStartTime, Long alarmCancelTime, boolean canceled, List<XDBDocumentID> alarmBacklink, Set<Integer> relatedResources );

    /**
     * resourceId is boxed here but is an int in RootCauseSqlDao, so a null passed straight through
     * to that DAO would throw on unboxing.
     */
    List<RootCauseData> getRootCauseInWindow(Integer resourceId, long startTime, long endTime);

    /**
     * Get a list of top N symptoms and total affect sizes for them
     *
     * @return the list
     */
    Collection<SymptomAffectSize> getTopNRootCauseMetric( Collection<Integer> resourceIds, Long startTime, Long endTime, int maxItems );

    /**
     * Get a list of top N resources and the count of
     * their appearrances as root causes, sorted in descending order
     *
     * @return the list
     */
    List<ResourceRootCause> getTopNRootCauseResources( Collection<Integer> resourceIds, Long startTime, Long endTime, int topN );
}
