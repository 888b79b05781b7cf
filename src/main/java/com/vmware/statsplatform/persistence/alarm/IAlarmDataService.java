/*
 * Declares the alarm persistence operations layered on the generic embedded data service. Most
 * lookups come in pairs that take either a resource's XDBDocumentID or its internal Integer id,
 * and return lists of AlarmData. Paged queries return AlarmSearchResult, aggregates return
 * per-resource count or duration records, and write operations cover insert, cancel, delete, merge
 * and copy between resources and shards.
 */
package com.vmware.statsplatform.persistence.alarm;

import com.integrien.alive.common.adapter3.MetricKey;
import com.vmware.statsplatform.persistence.impl.SimpleAlarmQuerySpec;
import com.vmware.statsplatform.persistence.sharding.AlarmCancelInfo;
import com.vmware.vcops.platform.api.model.alarm.ResourceAlarmCount;
import com.vmware.vcops.platform.api.model.alarm.ResourceAlarmDuration;
import com.vmware.vcops.platform.api.model.alarm.dataobject.AlarmResourceTuple;
import com.vmware.vcops.platform.api.model.alarm.query.AlarmQuerySpec;
import com.vmware.vcops.platform.common.XDBDocumentID;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public interface IAlarmDataService extends
		IEmbeddedAbstractDataService<AlarmData> {
	
	/**
	 * Both filters are collections of internal integer ids and the result is one flat list.
	 */
	public List<AlarmData> getAllActiveAlarms(Collection<Integer> includedResourceIds, Collection<Integer> excludedResourceIds);
	
	/**
	 * Unlike the flat overload, results are grouped into a set per resource document id.
	 */
	public Map<XDBDocumentID, Set<AlarmData>> getAllActiveAlarms(List<XDBDocumentID> resourceDocIds);

	/**
	 * isKpi is boxed, so callers may pass null, unlike the int filters.
	 */
	public List<AlarmData> getActiveAlarms(XDBDocumentID resourceDocId, int alarmType, int originType, Boolean isKpi);

	public List<AlarmData> getActiveAlarms(Integer resourceId, int alarmType, int originType, Boolean isKpi);

	public List<AlarmData> getAlarms(Collection<UUID> alarmIds);

	public List<AlarmData> getAlarmsByResourceIDs(
			Collection<Integer> resourcesId,
			Collection<AlarmResourceTuple> resTuple);

	public List<AlarmData> getAlarmsBetween(XDBDocumentID resourceDocId,
			long startTime, long endTime);

	public List<AlarmData> getAlarmsBetween(Integer resourceId, long startTime,
			long endTime);
	
	/**
	 * Returns a single alarm, not a list, for the resource, origin, metric key and symptom type
	 * given.
	 */
	public AlarmData getActiveAlarmCancelOthers(Integer resourceId, int origin,  MetricKey metricKey, int symptomType, long excludeTime);
	public AlarmData getActiveAlarmCancelOthers(XDBDocumentID resourceId, int origin,  MetricKey metricKey, int symptomType, long excludeTime);
	
	/** Truncates the alarm data
	 */
	public void truncate();
	
    /** Search for alarms using the given spec
     * 
     * @param spec search spec with criteria and paging
     */
    public AlarmSearchResult queryAlarms(AlarmQuerySpec spec);
	
	/** Search for alarms using the given simple spec
	 */
	public AlarmSearchResult queryAlarms(SimpleAlarmQuerySpec spec);
	
	/** Search for alarms using the given simple spec, sorted by symptom name
	 */
	public AlarmSearchResult queryAlarmsSortBySymptomName(SimpleAlarmQuerySpec spec, Map<String, String> sortOrder);
	
	/**
	 * Takes the same cutoff argument as deleteCanceledAlarms; the delete returns an Integer rather
	 * than the alarms.
	 */
	public List<AlarmData> getCanceledAlarms(long cutoffTime);
	public Integer deleteCanceledAlarms(long cutoffTime);
	public List<AlarmData> getAlarmsInWindow(Integer resourceId, long windowStart,
			long windowEnd);

	public List<ResourceAlarmCount> getTopNResourcesForActiveAlarms(
			Collection<Integer> resources, int numTopResourcesToPick);

	/**
	 * Start and end times are boxed here, unlike the primitive times in the window queries.
	 */
	public List<ResourceAlarmDuration> getTopNResourceAlarmDuration(Collection<Integer> resources, Long startTime, Long endTime, MetricKey attrKey, int numTopResourcesToPick);

	public Integer getActiveAlarmCount(Collection<Integer> rIdList);

	/**
	 * Returns one XDBDocumentID per inserted alarm.
	 */
	public List<XDBDocumentID> insert(int instance,
			List<AlarmData> toInject);

	public XDBDocumentID generateIdForAlarm(UUID uuid, Integer resourceId, Long startTime);

	public void cancelAlarms(long updateTime, List<AlarmCancelInfo> cancelInfos);

	/**
	 * Unlike cancelAlarms, there is no separate update time argument; only the cancel infos are
	 * passed.
	 */
	public void cancelAlarmsUsingUpdateTime(List<AlarmCancelInfo> cancelInfos);

	public void cancelForMerge(int targetInternalId);

	public void updateByResource(int updateTime, int sourceResId);

	public void insertIfNotExist (Collection<AlarmData> alarmData);
	
	public void copyAndUpdateResource(int intSourceId, int intTargetId, String targetShardName);
}
