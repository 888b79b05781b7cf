/*
 * Stores and reads alarm records through a SQL data-access object, converting between the
 * AlarmData model and the AlarmDataSqlImpl row form and checking resource permissions with
 * FilterUtil around most reads and writes. Reads go from the DAO through toAlarmDataList or
 * AlarmDataSqlImpl.toAlarmData, which can drop rows the user may not see and, in historic view
 * mode, rows whose start time is in the future. Writes build AlarmDataSqlImpl rows with the shared
 * blob support object and hand them to the DAO, and the insert-or-update methods call fetchById
 * first to choose a path. The blob support and cache service are static fields filled by instance
 * setters, so all instances share whichever was set last, and both must be set before any
 * conversion runs. Copying a resource to another shard is delegated to a sharding client looked up
 * lazily from the Spring context.
 */
package com.vmware.statsplatform.persistence.impl;

import com.integrien.alive.common.adapter3.MetricKey;
import com.integrien.alive.common.util.CommonConstants;
import com.integrien.alive.common.util.Pair;
import com.thoughtworks.xstream.XStream;
import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.alarm.AlarmBlobDataTypesSupport;
import com.vmware.statsplatform.persistence.alarm.AlarmData;
import com.vmware.statsplatform.persistence.alarm.AlarmDataSqlImpl;
import com.vmware.statsplatform.persistence.alarm.AlarmSearchResult;
import com.vmware.statsplatform.persistence.alarm.IAlarmDataService;
import com.vmware.statsplatform.persistence.cache.ResourceDataCachingService;
import com.vmware.statsplatform.persistence.filter.FilterUtil;
import com.vmware.statsplatform.persistence.resource.IMetricKeyDataService;
import com.vmware.statsplatform.persistence.resource.IResourceDataCachingService;
import com.vmware.statsplatform.persistence.sharding.AlarmCancelInfo;
import com.vmware.statsplatform.persistence.util.HVMUtils;
import com.vmware.statsplatform.persistence.util.UserSessionUtils;
import com.vmware.vcops.platform.api.model.alarm.ResourceAlarmCount;
import com.vmware.vcops.platform.api.model.alarm.ResourceAlarmDuration;
import com.vmware.vcops.platform.api.model.alarm.dataobject.AlarmResourceTuple;
import com.vmware.vcops.platform.api.model.alarm.query.AlarmQuerySpec;
import com.vmware.vcops.platform.common.ObjectType;
import com.vmware.vcops.platform.common.PlatformEnvironment;
import com.vmware.vcops.platform.common.XDBDocumentID;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import org.apache.commons.lang.NotImplementedException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

public class AlarmDataServiceSqlImpl extends BasicSqlService
        implements IAlarmDataService {

    static Logger logger = LoggerFactory.getLogger(AlarmDataServiceSqlImpl.class);
    /**
     * Used only when traceQuery is true, to log incoming query specs as XML.
     */
    static Logger profileLogger = LoggerFactory.getLogger("QueryProfiler");
    /**
     * Shared by both toXML helpers to serialize query specs for the profiling log.
     */
    static XStream xstream = new XStream();

    /**
     * Start of every lib path this class builds, so resource 42 becomes "resource-42".
     */
    private static final String resourceLibPrefix = "resource-";
    protected AlarmSqlDataDao alarmDao;
    /**
     * Static although set by an instance setter, so the last value set applies to every instance;
     * every conversion between AlarmData and AlarmDataSqlImpl passes it along.
     */
    protected static AlarmBlobDataTypesSupport blobDataSupport;
    protected IMetricKeyDataService metricKeyDataService = null;
    /**
     * Static and shared like blobDataSupport; toAlarmDataList casts it to
     * ResourceDataCachingService, so any other implementation fails that cast, while fetchById and
     * convertToResourceUUIDList use it through the interface.
     */
    protected static IResourceDataCachingService cacheService = null;
    /**
     * Has no setter; copyAndUpdateResource fills it from the Spring context on first use.
     */
    IAlarmDataService alarmShardingClient = null;

    /**
     * Turns on XML logging of query specs in both queryAlarms methods.
     */
    protected boolean traceQuery = false;

    public void setAlarmDao(AlarmSqlDataDao alarmDao) {
        this.alarmDao = alarmDao;
    }

    public void setBlobDataSupport(AlarmBlobDataTypesSupport bds) {
        blobDataSupport = bds;
    }

    public void setCacheService(IResourceDataCachingService cs) {
        cacheService = cs;
    }

    public void setMetricKeyDataService(IMetricKeyDataService metricKeyDataService) {
        this.metricKeyDataService = metricKeyDataService;
    }

    public void setTraceQuery(boolean traceQuery) {
        this.traceQuery = traceQuery;
    }

    @Override
    @Transactional(readOnly = true)
    public List<AlarmData> fetchByIdSet(Set<XDBDocumentID> ids) {
        // A null or empty set returns an empty list without reaching the DAO.
        if (ids != null && ids.size() > 0) {
            Collection<UUID> uuids = new ArrayList<>();
            for (XDBDocumentID id : ids) {
                // UUID.fromString throws IllegalArgumentException on a malformed id, which aborts
                // the whole fetch.
                uuids.add(UUID.fromString(id.getUUID()));
            }
            // Goes through fetchByUuid, so the result is filtered by the user's allowed resources.
            return fetchByUuid(uuids, ObjectType.ALARM);
        }
        return Collections.emptyList();
    }

    @Override
    public void insertIfNotExist(Collection<AlarmData> data) {
        // Each alarm gets its own lookup and possible insert; a null collection throws
        // NullPointerException.
        for (AlarmData alarm : data) {
            insertIfNotExisted(alarm);
        }
    }

    /**
     * Returns the id only when a row was inserted; null input and an already stored alarm both
     * give null, so callers cannot tell those two apart.
     */
    public XDBDocumentID insertIfNotExisted(AlarmData data) {
        if (data == null) {
            return null;
        }
        // fetchById checks permission on the stored row's resource, so an existing alarm on a
        // forbidden resource fails the check instead of being reported as absent.
        if (fetchById(data.getId()) == null) {
            return insert(data);
        }
        return null;
    }

    @Override
    @Transactional(readOnly = false, propagation = Propagation.REQUIRED)
    public void updateIfNewer(AlarmData data) {
        if (data == null) {
            return;
        }

        // Checked against the resource document id here, and insert or update checks again with
        // the internal id.
        FilterUtil.assertAccessGranted(data.getResourceId(), "cannot update alarm");

        // Three outcomes: no id inserts with a generated id, an unknown id inserts under that id,
        // and a known id updates only when data.newer says the incoming copy wins; otherwise the
        // stored row is left alone.
        if (data.getId() == null) {
            // insert a new one
            insert(data);
        } else {
            AlarmData dataFetched = fetchById(data.getId());
            if (dataFetched == null) {
                // insert an old alarm
                insert(data);
            } else if (data.newer(dataFetched)) {
                // update in place
                update(data);
            }
        }
    }

    @Override
    @Transactional(readOnly = true)
    public List<AlarmData> fetchByUuid(Collection<UUID> ids, ObjectType obj) {
        // Uses the single-argument conversion, so permission filtering is on.
        List<AlarmDataSqlImpl> list = alarmDao.fetchByUuid(ids);
        return toAlarmDataList(list);
    }

    @Override
    public List<AlarmData> fetchByUuidPrimaryAndRedundant(Collection<UUID> ids, ObjectType obj) {
        // No separate redundant copy is read here; the result equals fetchByUuid.
        return fetchByUuid(ids, obj);
    }

    public static List<AlarmData> toAlarmDataList(List<AlarmDataSqlImpl> list) {
        return toAlarmDataList(list, true);
    }

    /**
     * A null or empty input gives an immutable empty list, while any other input gives a new
     * ArrayList, so only non-empty results can be modified by callers.
     */
    public static List<AlarmData> toAlarmDataList(List<AlarmDataSqlImpl> list, boolean checkPermission) {
        if (list != null && list.size() > 0) {
            ResourceDataCachingService theCache = (ResourceDataCachingService) cacheService;
            List<AlarmData> rsList = new ArrayList<>();
            // Read once so every row is compared with the same instant.
            long timeNow = System.currentTimeMillis();

            if (checkPermission) {
                // A null set means no restriction: rows are then kept whatever their resource.
                Set<Integer> allowedResources = UserSessionUtils.getAllAllowedResources();
                for (AlarmDataSqlImpl data : list) {
                    // A row is skipped when historic view mode is on and it starts after now, for
                    // example 5000 ms in the future, or when a restriction exists and its resource
                    // is not granted.
                    if ((HVMUtils.isHistoricViewModeEnabled && data.getStart_time_utc() != null
                            && data.getStart_time_utc() > timeNow)
                            || (allowedResources != null && !FilterUtil.isResourceGranted(data.getResource_id(),allowedResources)))
                        continue;

                    // Rows that convert to null are dropped here, whereas the unchecked branch
                    // below adds the conversion result as it is, so that list can hold nulls.
                    AlarmData alarmData = data.toAlarmData(blobDataSupport, theCache);
                    if (alarmData != null) {
                        rsList.add(alarmData);
                    }
                }
                return rsList;
            }
            else {
                // Used by callers that already asserted access or filtered the resource ids
                // themselves; only the historic-view time rule applies.
                for (AlarmDataSqlImpl data : list) {
                    if (HVMUtils.isHistoricViewModeEnabled && data.getStart_time_utc() != null
                            && data.getStart_time_utc() > timeNow)
                        continue;

                    rsList.add(data.toAlarmData(blobDataSupport, theCache));
                }
                return rsList;
            }
        }
        return Collections.emptyList();
    }

    @Override
    @Transactional(readOnly = true)
    public List<XDBDocumentID> getDocIdByResourceId(Integer resourceId) {
        // Permission on the resource is checked before the DAO is queried.
        FilterUtil.assertAccessGranted(resourceId, "cannot retrieve alarms");
        return alarmDao.getDocIdByResourceId(resourceId);
    }

    @Override
    @Transactional(readOnly = true)
    public List<UUID> getByResourceId(Integer resourceId) {
        FilterUtil.assertAccessGranted(resourceId, "cannot retrieve alarms");
        return alarmDao.getByResourceId(resourceId);
    }

    @Override
    @Transactional(readOnly = false, propagation = Propagation.REQUIRED)
    public int truncateByResource(Integer resourceId) {
        FilterUtil.assertAccessGranted(resourceId, "cannot truncate alarms");
        // Returns the count the DAO reports for the truncated rows.
        return alarmDao.truncateByResource(resourceId);
    }

    @Override
    @Transactional(readOnly = true)
    public AlarmData fetchById(XDBDocumentID id) {
        // The lookup runs first because the permission check needs the resource stored in the row;
        // a missing row returns null with no check.
        AlarmDataSqlImpl dataInSql = alarmDao.fetchById(id);
        if (dataInSql != null) {
            FilterUtil.assertAccessGranted(dataInSql.getResource_id(), "cannot retrieve alarm");
            // Passes the cache through the interface type, unlike toAlarmDataList, which casts it.
            return dataInSql.toAlarmData(blobDataSupport, cacheService);
        }

        return null;
    }

    @Override
    public AlarmData fetchById(int resourceId, XDBDocumentID id) {
        // resourceId is ignored; the lookup uses the document id alone.
        return fetchById(id);
    }

    @Override
    @Transactional(readOnly = false, propagation = Propagation.REQUIRED)
    public XDBDocumentID insert(AlarmData obj) {
        // obj.getResourceId() must be non-null, or this line throws NullPointerException.
        FilterUtil.assertAccessGranted(obj.getResourceId().getInternalId(), "cannot insert alarm");
        XDBDocumentID id = obj.getId();
        // A missing id gets a random UUID and the ALARM type and is written back onto obj so the
        // caller sees it; no lib path is set, unlike generateDocId.
        if (id == null) {
            id = new XDBDocumentID();
            id.setUUID(UUID.randomUUID().toString());
            id.setType(ObjectType.ALARM);
            obj.setId(id);
        }
        AlarmDataSqlImpl dataToSql = new AlarmDataSqlImpl(obj, blobDataSupport);
        alarmDao.insert(dataToSql);
        return id;
    }

    @Override
    @Transactional(readOnly = false, propagation = Propagation.REQUIRED)
    public XDBDocumentID insertOrUpdate(AlarmData alarm) {
        // An existing row must pass fetchById's permission check before being overwritten.
        if (fetchById(alarm.getId()) == null) {
            return insert(alarm);
        }
        update(alarm);
        return alarm.getId();
    }

    @Override
    @Transactional(readOnly = false, propagation = Propagation.REQUIRED)
    public XDBDocumentID insertOnly(AlarmData alarm) {
        return insert(alarm);
    }

    @Override
    @Transactional(readOnly = false, propagation = Propagation.REQUIRED)
    public void update(AlarmData alarm) {
        FilterUtil.assertAccessGranted(alarm.getResourceId().getInternalId(), "cannot update alarm");
        // The row is rebuilt from the model with the shared blob support before the DAO update.
        alarmDao.update(toAlarmDataSqlImpl(alarm));
    }

    private AlarmDataSqlImpl toAlarmDataSqlImpl(AlarmData data) {
        return new AlarmDataSqlImpl(data, blobDataSupport);
    }

    @Override
    @Transactional(readOnly = false, propagation = Propagation.REQUIRED)
    public boolean delete(XDBDocumentID id) {
        // to check permission

        AlarmData alarm = fetchById(id);
        // Missing rows return false; for existing rows fetchById has already run its permission
        // check on the stored resource before the DAO delete.
        if (alarm == null) return false;

        return alarmDao.delete(id);
    }

    @Override
    @Transactional(readOnly = false, propagation = Propagation.REQUIRED)
    public int deleteByIdCollection(Collection<XDBDocumentID> ids) {

        if (ids != null && ids.size() > 0) {
            Collection<UUID> uuids = new ArrayList<>();
            for (XDBDocumentID id : ids) {
                uuids.add(UUID.fromString(id.getUUID()));
            }

            // Reading through fetchByUuid keeps only ids that exist and are permitted: of three
            // ids where one is missing and one forbidden, only one reaches the DAO.
            List<AlarmData> alarmList = fetchByUuid(uuids, ObjectType.ALARM);
            if (alarmList != null && alarmList.size() > 0) {
                uuids = new ArrayList<>();
                for (AlarmData data : alarmList) {
                    // The id list is rebuilt from the fetched alarms rather than reused from the
                    // request.
                    uuids.add(UUID.fromString(data.getId().getUUID()));
                }

                // check permission in alarm list

                return alarmDao.deleteByIdCollection(uuids);
            }

            // if we do not have permission to delete alarms, then the alarms
            // returned from fetchByUuid would be empty
        }
        return 0;
    }

    @Override
    @Transactional(readOnly = true, propagation = Propagation.REQUIRED)
    public List<AlarmData> getAllActiveAlarms(Collection<Integer> resourceIds, Collection<Integer> classifications) {

        List<AlarmDataSqlImpl> retSqlData = null;

        // Narrows the request to permitted resources; an empty result skips the query.
        Set<Integer> curIdList = FilterUtil.filterResources(resourceIds);
        if (!curIdList.isEmpty()) {
            retSqlData = alarmDao.getAllActiveAlarms(curIdList, classifications);
            // Permission filtering is off because the ids were filtered above; the historic-view
            // time rule still applies.
            return toAlarmDataList(retSqlData, false);
        }
        return Collections.emptyList();
    }

    @Override
    public Map<XDBDocumentID, Set<AlarmData>> getAllActiveAlarms(List<XDBDocumentID> resourceIds) {
        throw new NotImplementedException();
    }

    private List<AlarmData> getActiveAlarms(XDBDocumentID resourceID, Integer resourceInternalID,
                                            int attributeID, MetricKey metricKey, int eventClass) {

        // At least one form of the resource id is required, and the internal id wins when both are
        // given.
        if (resourceID == null && resourceInternalID == null) {
            logger.error("resource id must exist.");
            return Collections.emptyList();
        }
        Integer resourceIntId = (resourceInternalID != null) ? resourceInternalID : resourceID.getInternalId();

        FilterUtil.assertAccessGranted(resourceIntId, "cannot retrieve alarm");

        Integer metricId = null;
        // An explicit attributeID wins; when it is the invalid sentinel and a metric key is given,
        // the key is resolved through the metric key service; with neither, the DAO receives a
        // null metric id.
        if (attributeID == CommonConstants.invalidAttrKeyId && metricKey != null) {
            metricId = metricKeyDataService.getMetricIdByKey(metricKey);
        } else if (attributeID != CommonConstants.invalidAttrKeyId) {
            metricId = attributeID;
        }
        Integer calculateMetricId = metricId;

        List<AlarmDataSqlImpl> dbList = alarmDao.getActiveAlarms(resourceIntId, calculateMetricId, eventClass);
        // Access was asserted above, so only the historic-view time rule filters the rows.
        return toAlarmDataList(dbList, false);
    }

    @Override
    @Transactional(readOnly = true)
    public List<AlarmData> getActiveAlarms(XDBDocumentID resourceID, int attributeID, int eventClass, Boolean isLocal) {
        // Both public overloads pass no metric key and ignore isLocal.
        return getActiveAlarms(resourceID, null, attributeID, null, eventClass);
    }

    @Override
    @Transactional(readOnly = true)
    public List<AlarmData> getActiveAlarms(Integer resourceInternalID, int attributeID, int eventClass, Boolean isLocal) {
        return getActiveAlarms(null, resourceInternalID, attributeID, null, eventClass);
    }

    @Override
    @Transactional(readOnly = true)
    public List<AlarmData> getAlarms(Collection<UUID> alarmIds) {
        return fetchByUuid(alarmIds, ObjectType.ALARM);
    }

    @Override
    @Transactional(readOnly = true)
    public List<AlarmData> getAlarmsByResourceIDs(Collection<Integer> resourceIds,
                                                  Collection<AlarmResourceTuple> alarmResIds) {
        // Null or empty tuples return an empty list before any permission lookup.
        if (alarmResIds != null && !alarmResIds.isEmpty()) {
            resourceIds = FilterUtil.filterResources(resourceIds);
            if (resourceIds.isEmpty())
                return Collections.emptyList();

            // Duplicate tuples collapse according to AlarmResourceTuple equality, and tuples whose
            // resource is not among the permitted ids are dropped.
            Set<AlarmResourceTuple> filteredAlarmResIds = new HashSet<AlarmResourceTuple>();
            for (AlarmResourceTuple tuple : alarmResIds) {
                if (resourceIds == null || resourceIds.contains(tuple.getResourceId()))
                    filteredAlarmResIds.add(tuple);
            }
            List<UUID> alarmUUIDList = new ArrayList<UUID>();

            for (AlarmResourceTuple alarmResourceTuple : filteredAlarmResIds) {
                alarmUUIDList.add(alarmResourceTuple.getAlarmId());
            }

            // getAlarms filters by permission again while converting the rows.
            return getAlarms(alarmUUIDList);
        }
        return Collections.emptyList();

    }

    private List<AlarmData> getAlarmsBetween(XDBDocumentID resourceID, Integer resInternalID,
                                             long startTime, long endTime) {
        // Two guards: neither id given, or a document id without an internal id; both log and
        // return an empty list.
        if (resInternalID == null && resourceID == null) {
            logger.error("Attempting to get alarms for no resource.");
            return Collections.emptyList();
        }
        Integer resourceIntId = (resInternalID != null) ? resInternalID : resourceID.getInternalId();

        if (resourceIntId == null) {
            logger.error("Attempting to get alarms for no resource.");
            return Collections.emptyList();
        }

        FilterUtil.assertAccessGranted(resourceIntId, "cannot retrieve alarm");
        List<AlarmDataSqlImpl> dataFromDB = alarmDao.getAlarmsBetween(resourceIntId, startTime, endTime);
        return toAlarmDataList(dataFromDB, false);
    }

    @Override
    @Transactional(readOnly = true)
    public List<AlarmData> getAlarmsBetween(XDBDocumentID resourceID,
                                            long startTime, long endTime) {
        return getAlarmsBetween(resourceID, null, startTime, endTime);
    }

    @Override
    @Transactional(readOnly = true)
    public List<AlarmData> getAlarmsBetween(Integer resourceID,
                                            long startTime, long endTime) {
        return getAlarmsBetween(null, resourceID, startTime, endTime);
    }

    @Override
    @Transactional(readOnly = false, propagation = Propagation.REQUIRED)
    public AlarmData getActiveAlarmCancelOthers(Integer resourceInternalId, int attributeId,
                                                MetricKey metricKey, int eventClass, long cancelTime) {

        // Checked here and again inside getActiveAlarms.
        FilterUtil.assertAccessGranted(resourceInternalId, "cannot retrieve alarm");

        List<AlarmData> alarms = getActiveAlarms(null, resourceInternalId,
                attributeId, metricKey, eventClass);
        // Without an active alarm nothing is cancelled and null is returned.
        if (alarms.size() == 0) {
            return null;
        }

        // keep the first active alarm and cancel the others
        AlarmData target = alarms.remove(0);
        List<AlarmCancelInfo> cancelAlarms = new ArrayList<AlarmCancelInfo>(alarms.size());
        for (AlarmData ad : alarms) {
            cancelAlarms.add(new AlarmCancelInfo(resourceInternalId.intValue(), ad.getId().getUUID(),
                    ad.getMessageInfo()));
        }
        // Cancels in the same call that reads, so the returned alarm is the only one left active
        // for this resource, metric and event class.
        cancelAlarms(cancelTime, cancelAlarms);
        return target;
    }

    @Override
    @Transactional(readOnly = false, propagation = Propagation.REQUIRED)
    public AlarmData getActiveAlarmCancelOthers(XDBDocumentID resourceId, int attributeId,
                                                MetricKey metricKey, int eventClass, long cancelTime) {

        // Checks the document id form before delegating with its internal id, which is checked
        // again.
        FilterUtil.assertAccessGranted(resourceId, "cannot retrieve alarm");
        return getActiveAlarmCancelOthers(resourceId.getInternalId(), attributeId,
                metricKey, eventClass, cancelTime);

    }

    @Override
    @Transactional(readOnly = false, propagation = Propagation.REQUIRED)
    public void truncate() {
        alarmDao.truncate();
    }

    @Override
    public Integer deleteCanceledAlarms(long cancelTime) {
        // keep deleting batches until there is none left
        // then return the total number deleted
        int totalCount = 0;
        // Deletes in batches of 1000 and loops while a batch comes back full: 2500 canceled rows
        // give 1000, 1000 and 500, returning 2500; exactly 2000 gives a final call returning 0.
        int count = 0;
        int batchSize = 1000;
        do {
            count = batchDeleteCanceledAlarms(cancelTime, batchSize);
            totalCount += count;
        } while (count >= batchSize);
        return totalCount;
    }

    @Transactional(readOnly = false, propagation = Propagation.REQUIRES_NEW)
    private Integer batchDeleteCanceledAlarms(long cancelTime, int batchSize) {
        return alarmDao.deleteCanceledAlarms(cancelTime, batchSize);
    }

    @Override
    @Transactional(readOnly = true)
    public List<AlarmData> getAlarmsInWindow(Integer resourceId, long start, long end) {
        // A null resource returns an empty list without any access check.
        if (resourceId == null) {
            return Collections.emptyList();
        }
        FilterUtil.assertAccessGranted(resourceId, "cannot retrieve alarm");
        List<AlarmDataSqlImpl> list = alarmDao.getAlarmsInWindow(resourceId, start, end);
        return toAlarmDataList(list, false);
    }

    @Override
    @Transactional(readOnly = true)
    public List<ResourceAlarmCount> getTopNResourcesForActiveAlarms(
            Collection<Integer> resourceIds, int n) {
        // Logs the requested ids before filtering.
        logger.info(String.valueOf(resourceIds));

        if (resourceIds != null && !resourceIds.isEmpty()) {
            resourceIds = FilterUtil.filterResources(resourceIds);
            if (resourceIds.isEmpty())
                return Collections.emptyList();
        } else {
            return Collections.emptyList();
        }

        // Ids the cache cannot resolve are left out of the map but still passed to the DAO in
        // resourceIds.
        Map<Integer, UUID> resourceIdUUIDMap = convertToResourceUUIDList(resourceIds);

        List<ResourceAlarmCount> result = alarmDao.getTopNResourcesForActiveAlarms(
                resourceIds, n, resourceIdUUIDMap);
        // A null DAO result becomes an empty list.
        if (result != null) {
            return result;
        }
        return Collections.emptyList();
    }

    private Map<Integer, UUID> convertToResourceUUIDList(Collection<Integer> resourceIds) {
        Map<Integer, UUID> retVal = new HashMap<Integer, UUID>();
        for (Integer id : resourceIds) {
            XDBDocumentID docId = cacheService.getIdByIntegerId(id);
            if (docId != null)
                retVal.put(id, UUID.fromString(docId.getUUID()));
        }
        return retVal;
    }

    @Override
    @Transactional(readOnly = true)
    public List<ResourceAlarmDuration> getTopNResourceAlarmDuration(
            Collection<Integer> resourceIds, Long startTime, Long endTime, MetricKey metricKey, int n) {
        Integer attrKeyId = null;
        try {
            // A failed lookup is logged and the query goes on with a null metric id.
            attrKeyId = metricKeyDataService.getMetricIdByKey(metricKey);
        } catch (Exception e) {
            logger.error("fail to get attrKeyId by metricKey:" + metricKey, e);
        }
        // Filtering happens after the metric lookup, so the lookup runs even when no resource is
        // permitted.
        resourceIds = FilterUtil.filterResources(resourceIds);
        if (resourceIds.isEmpty())
            return Collections.emptyList();
        return alarmDao.getTopNResourceAlarmDuration(resourceIds, startTime, endTime, attrKeyId, n);
    }

    @Override
    @Transactional(readOnly = true)
    public Integer getActiveAlarmCount(Collection<Integer> resourceIds) {
        // Unlike the other filtered queries, an empty permitted set still goes to the DAO.
        resourceIds = FilterUtil.filterResources(resourceIds);
        return alarmDao.getActiveAlarmCount(resourceIds);
    }

    @Override
    @Transactional(readOnly = false, propagation = Propagation.REQUIRED)
    public List<XDBDocumentID> insert(int resourceId,
                                      List<AlarmData> datas) {
        // Null or empty input returns null, not an empty list, and skips the access check.
        if (datas == null || datas.size() == 0) return null;
        FilterUtil.assertAccessGranted(resourceId, "cannot insert alarms");
        List<XDBDocumentID> resultList = new ArrayList<XDBDocumentID>(datas.size());
        List<AlarmDataSqlImpl> alarmImplList = new ArrayList<AlarmDataSqlImpl>(datas.size());
        for (AlarmData alarmData : datas) {
            // The id, with its lib path, is computed before the resource id is defaulted below, so
            // an alarm that arrives without a resource id gets no lib path.
            XDBDocumentID id = generateDocId(alarmData);
            alarmData.setId(id);
            XDBDocumentID resourceXdbId = alarmData.getResourceId();
            if (resourceXdbId == null) {
                resourceXdbId = new XDBDocumentID();
                // The fallback resource id carries only the internal id passed to this method.
                resourceXdbId.setInternalId(resourceId);
                alarmData.setResourceId(resourceXdbId);
            }

            resultList.add(alarmData.getId());
            alarmImplList.add(new AlarmDataSqlImpl(alarmData, blobDataSupport));
        }

        // All rows go to the DAO in one batch call after every alarm is converted.
        alarmDao.batchInsert(alarmImplList);

        return resultList;
    }

    @Override
    public XDBDocumentID generateIdForAlarm(
            UUID uuid, Integer resourceId,
            Long startDateUTC) {
        XDBDocumentID xdbDocumentID = new XDBDocumentID(
                ObjectType.ALARM, uuid.toString(), null);
        // Without a resource there is no lib path; a resource alone gives "resource-42", and a
        // start time adds year and zero-based month, so a start in the twelfth month gives
        // "resource-42/<year>-11".
        if (resourceId != null) {
            StringBuilder sb = new StringBuilder(
                    getResourceLibName(resourceId));
            if (startDateUTC != null) {
                sb.append("/").append(getTimeStampLib(startDateUTC));
            }
            xdbDocumentID.setLibPath(sb.toString());
        }
        return xdbDocumentID;
    }

    private static String getResourceLibName(Integer resourceId) {
        return resourceLibPrefix + resourceId;
    }

    private static String getTimeStampLib(Long timeStamp) {
        // Year and month are read in GMT, with a zero-based unpadded month, so January gives "-0".
        Calendar cal = new GregorianCalendar(TimeZone.getTimeZone("GMT-0"));
        cal.setTimeInMillis(timeStamp);
        return String.format("%d-%d", cal.get(Calendar.YEAR),
                cal.get(Calendar.MONTH));
    }

    /**
     * Reuses an existing id but always resets its type and, when a resource is present, its lib
     * path; the start time must then be set, because it is needed for the month segment.
     */
    private static XDBDocumentID generateDocId(AlarmData data) {
        XDBDocumentID id = data.getId();
        if (id == null) {
            id = new XDBDocumentID();
            id.setUUID(UUID.randomUUID().toString());
        }

        id.setType(ObjectType.ALARM);
        if (data.getResourceId() != null) {
            Integer resourceId = data.getResourceId().getInternalId();
            String resourceLibName = getResourceLibName(resourceId);
            String timeStampLibName = getTimeStampLib(data.getStartTimeUTC());
            id.setLibPath(resourceLibName + "/" + timeStampLibName);
        }
        return id;
    }

    @Override
    @Transactional(readOnly = false, propagation = Propagation.REQUIRED)
    public void cancelAlarms(long cancelTime, List<AlarmCancelInfo> alarms) {
        alarmDao.cancelAlarms(cancelTime, alarms);
    }

    /**
     * Prefixes a label so both spec kinds can be told apart in the profiling log.
     */
    private static String toXML(AlarmQuerySpec spec) {
        StringWriter sw = new StringWriter();
        sw.write("AlarmQuerySpec from user:");
        xstream.toXML(spec, sw);
        return sw.toString();
    }

    /**
     * Same as the AlarmQuerySpec variant, with its own label.
     */
    private static String toXML(SimpleAlarmQuerySpec spec) {
        StringWriter sw = new StringWriter();
        sw.write("SimpleAlarmQuerySpec from user:");
        xstream.toXML(spec, sw);
        return sw.toString();
    }

    @Override
    public AlarmSearchResult queryAlarms(AlarmQuerySpec spec) {
        if (traceQuery) {
            profileLogger.info("AlarmQuerySpec detail:");
            profileLogger.info(toXML(spec));
        }
        // Validation runs before conversion so an invalid spec never reaches the DAO.
        SimpleAlarmQuerySpec.validateQuerySpec(spec);
        SimpleAlarmQuerySpec newSpec = SimpleAlarmQuerySpec.convert(spec);
        return queryAlarms(newSpec);
    }

    @Override
    @Transactional(readOnly = true)
    public AlarmSearchResult queryAlarms(SimpleAlarmQuerySpec spec) {
        if (traceQuery) {
            profileLogger.info("SimpleAlarmQuerySpec detail:");
            profileLogger.info(toXML(spec));
        }
        // The pair's first element goes into the result with the shard instance name, and its
        // second holds the rows.
        Pair<Integer, List<AlarmDataSqlImpl>> alarmsFromDB = alarmDao.queryAlarms(spec);
        // Permission filtering is off here; only the historic-view time rule drops rows.
        List<AlarmData> alarms = toAlarmDataList(alarmsFromDB.getsecond(), false);
        AlarmSearchResult retVal = new AlarmSearchResult(PlatformEnvironment.getShardInstanceName(),
                alarms, alarmsFromDB.getfirst());
        return retVal;
    }

    @Override
    @Transactional(readOnly = true)
    public List<AlarmData> getCanceledAlarms(long cancelTime) {
        List<AlarmDataSqlImpl> alarmsFromDB = alarmDao.getCanceledAlarms(cancelTime);
        // Uses the single-argument conversion, so permission filtering is on.
        return toAlarmDataList(alarmsFromDB);
    }

    @Override
    public AlarmSearchResult queryAlarmsSortBySymptomName(
            SimpleAlarmQuerySpec spec, Map<String, String> sympNames) {
        throw new RuntimeException("Method not supported in AlarmDataService");
    }

    @Override
    @Transactional(readOnly = false, propagation = Propagation.REQUIRED)
    public void cancelAlarmsUsingUpdateTime(List<AlarmCancelInfo> alarms) {
        alarmDao.cancelAlarmsUsingUpdateTime(alarms);
    }

    @Override
    @Transactional(readOnly = false, propagation = Propagation.REQUIRED)
    public void updateByResource(int sourceResourceId, int targetResourceId) {
        // Both resources must pass the permission check before the DAO call.
        FilterUtil.assertAccessGranted(sourceResourceId, "cannot update alarms");
        FilterUtil.assertAccessGranted(targetResourceId, "cannot update alarms");
        alarmDao.updateByResource(sourceResourceId, targetResourceId);
    }

    @Override
    @Transactional(readOnly = false, propagation = Propagation.REQUIRED)
    public void cancelForMerge(int resourceId) {
        FilterUtil.assertAccessGranted(resourceId, "cannot cancelForMerge on resource " + resourceId);
        alarmDao.cancelForMerge(resourceId);
    }

    @Override
    public void copyAndUpdateResource(int sourceResourceId, int targetResourceId, String targetShard) {
        // Looked up on first call and kept in the field; concurrent first calls may each do the
        // lookup, and the last assignment stays.
        if (alarmShardingClient == null) {
            alarmShardingClient = SpringService.getBean(
                    SpringService.Beans.DataService.ALARM_SHARDING_CLIENT,
                    IAlarmDataService.class
            );
        }
        // The copy is delegated entirely to the sharding client, with no permission check in this
        // method.
        alarmShardingClient.copyAndUpdateResource(sourceResourceId, targetResourceId, targetShard);
    }
}
