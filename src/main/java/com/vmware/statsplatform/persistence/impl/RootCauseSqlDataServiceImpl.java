/*
 * Persists root cause records in SQL through RootCauseSqlDao, each keyed by the UUID of the alert
 * it belongs to, and checks the current user's resource access through FilterUtil and
 * UserSessionUtils on reads, inserts and deletes. Insert derives the record ids from the alert
 * UUID, counts resources and symptoms from the record's groups and datapoints, then writes the
 * record and both stat sets inside the Spring transaction. All update paths go through insert, so
 * an existing record surfaces as DuplicateKeyException instead of being changed.
 * DataAccessException is logged and rethrown everywhere, and the three setters must be called
 * before any query method.
 */
package com.vmware.statsplatform.persistence.impl;

import com.vmware.statsplatform.persistence.PersistenceService;
import com.vmware.statsplatform.persistence.alarm.AlarmData;
import com.vmware.statsplatform.persistence.alarm.AlarmDataSqlImpl;
import com.vmware.statsplatform.persistence.alert.MetricViolationData;
import com.vmware.statsplatform.persistence.cache.CachedResourceData;
import com.vmware.statsplatform.persistence.cache.ResourceDataCachingService;
import com.vmware.statsplatform.persistence.filter.FilterUtil;
import com.vmware.statsplatform.persistence.resource.RelationResourceId;
import com.vmware.statsplatform.persistence.rootcause.IRootCauseDataService;
import com.vmware.statsplatform.persistence.rootcause.RootCauseData;
import com.vmware.statsplatform.persistence.rootcause.RootCauseItem;
import com.vmware.statsplatform.persistence.rootcause.RootCauseItemEntry;
import com.vmware.statsplatform.persistence.rootcause.RootCauseResourceStats;
import com.vmware.statsplatform.persistence.rootcause.RootCauseSqlDao;
import com.vmware.statsplatform.persistence.rootcause.RootCauseSymptomStats;
import com.vmware.statsplatform.persistence.util.UserSessionUtils;
import com.vmware.vcops.platform.api.model.alarm.ResourceRootCause;
import com.vmware.vcops.platform.api.model.alarm.SymptomAffectSize;
import com.vmware.vcops.platform.common.ObjectType;
import com.vmware.vcops.platform.common.XDBDocumentID;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

public class RootCauseSqlDataServiceImpl implements IRootCauseDataService {
    static Logger logger = Logger.getLogger(RootCauseSqlDataServiceImpl.class);
    
    private RootCauseSqlDao rootCauseDao;
    private AlarmSqlDataDao alarmDao;
    
    /**
     * Source of cached resources and their relations, used only by the
     * getRootCauseResourcesListFromCache pair.
     */
    private ResourceDataCachingService cacheService;
    
    public void setRootCauseDao(RootCauseSqlDao dao) {
        this.rootCauseDao = dao;
    }
    
    public void setAlarmDao(AlarmSqlDataDao alarmDao) {
        this.alarmDao = alarmDao;
    }
    
    public void setCacheService(ResourceDataCachingService cacheService) {
        this.cacheService = cacheService;
    }

    /**
     * An id that is null or whose UUID part does not parse returns null without a query. A found
     * record whose resource the user may not access makes assertAccessGranted throw, rather than
     * the method returning null.
     */
    @Override
    @Transactional(readOnly = true)
    public RootCauseData fetchById(XDBDocumentID id) {
        UUID uuid = xdbDocumentIdToUUID(id);
        if (uuid == null) {
            return null;
        }
        try {
            RootCauseData data = rootCauseDao.get(uuid);
            if (data != null) {
                FilterUtil.assertAccessGranted(data.getResourceID(), "cannot retrieve root cause");
            }
            return data;
        } catch (DataAccessException dae) {
            logger.error("Failed to fetch root cause object: " + id.getUUID(), dae);
            throw dae;
        }
    }

    /**
     * resourceId is ignored, and the lookup is by document id alone.
     */
    @Override
    public RootCauseData fetchById(int resourceId, XDBDocumentID id) {
        return fetchById(id);
    }

    /**
     * Only a null type or ROOT_CAUSE is accepted, and any other type throws before the DAO is
     * queried. Rows the user may not access are dropped from the result.
     */
    @Override
    @Transactional(readOnly = true)
    public List<RootCauseData> fetchByUuid(Collection<UUID> ids,
            ObjectType objectType) {
        if (objectType != null && objectType != ObjectType.ROOT_CAUSE) {
            throw new RuntimeException("Invalid object type request: " + objectType);
        }
        try {
            return filterWithPermission(rootCauseDao.get(ids));
        } catch (DataAccessException dae) {
            logger.error("Failed to fetch root cause objects", dae);
            throw dae;
        }
    }

    @Override
    public List<RootCauseData> fetchByUuidPrimaryAndRedundant(
            Collection<UUID> uuids, ObjectType objectType) {
        // no redundant for SQL
        return fetchByUuid(uuids, objectType);
    }
    
    /**
     * Removes in place each record whose resource is outside the user's allowed set, and returns
     * the same list object. A null allowed set disables filtering, so every record is kept. A null
     * or empty list is returned as is.
     */
    private List<RootCauseData> filterWithPermission(List<RootCauseData> list) {
        if (list != null && list.size() > 0) {
            Set<Integer> allowedResources = UserSessionUtils.getAllAllowedResources();
            // filter not allowed resources
            Iterator<RootCauseData> iterator = list.iterator();
            while (iterator.hasNext()) {
                RootCauseData data = iterator.next();
                if (allowedResources != null && !FilterUtil.isResourceGranted(data.getResourceID().getInternalId(), allowedResources)) {
                    iterator.remove();
                }
            }
            
        }
        return list;
    }
    /**
     * Ids that do not convert to a UUID are skipped. If none convert, the DAO is not called and an
     * empty list is returned.
     */
    @Override
    @Transactional(readOnly = true)
    public List<RootCauseData> fetchByIdSet(Set<XDBDocumentID> ids) {
        Collection<UUID> alertIds = xdbDocumentIdToUUID(ids);
        if (alertIds.isEmpty()) {
            return Collections.emptyList();
        }
        try {
            return filterWithPermission(rootCauseDao.get(alertIds));
        } catch (DataAccessException dae) {
            logger.error("Failed to fetch root cause objects", dae);
            throw dae;
        }
    }

    /**
     * Returns null without throwing for a null record or an alert id that is not a UUID. Otherwise
     * the record's own id is built from the alert UUID, so inserting twice for the same alert
     * produces the same id.
     */
    @Override
    @Transactional(readOnly = false, 
                   propagation = Propagation.REQUIRED)
    public XDBDocumentID insert(RootCauseData rootCauseData) {
        if (rootCauseData == null) {
            logger.warn("Null root cause object");
            return null;
        }
        UUID alertId = xdbDocumentIdToUUID(rootCauseData.getAlertID());
        if (alertId == null) {
            logger.error("Failed to insert root cause object with invalid alert id: " + rootCauseData.getAlertID());
            return null;
        }
        
        // check if user is allowed to insert
        FilterUtil.assertAccessGranted(rootCauseData.getResourceID(), "cannot insert root cause");
        
        // The root cause id and the metric violation id both reuse the alert's UUID string and
        // differ only in object type.
        XDBDocumentID rootCauseId = PersistenceService.createXDBDocumentID(ObjectType.ROOT_CAUSE, alertId.toString());
        rootCauseData.setId(rootCauseId);
        MetricViolationData metricViolationData = rootCauseData.getMetricViolationData();
        if (metricViolationData != null) {
            metricViolationData.setId(PersistenceService.createXDBDocumentID(ObjectType.METRIC_VIOLATION_HISTORY, 
                                                                        alertId.toString()));
        }
        
        // now compute stats
        List<RootCauseResourceStats> resourceStats = new ArrayList<RootCauseResourceStats>();
        List<RootCauseSymptomStats> symptomStats = new ArrayList<RootCauseSymptomStats>();
        // Stats are computed before any write, so the three DAO inserts run back to back.
        // DataAccessException is a runtime exception, so under Spring's default rollback rule a
        // failure in any insert undoes the earlier ones in the same transaction.
        computeRootCauseStats(rootCauseData, resourceStats, symptomStats);
        
        try {
            // The root cause row goes in first, and both stat inserts are keyed by the same alert
            // UUID.
            rootCauseDao.insert(alertId, rootCauseData.getResourceID().getInternalId(), rootCauseData);
            rootCauseDao.insertResourceStats(alertId, resourceStats);
            rootCauseDao.insertSymptomStats(alertId, symptomStats);
            return rootCauseId;
        } catch (DataAccessException dae) {
            logger.error("Failed to insert root cause object: " + alertId.toString(), dae);
            throw dae;
        }
    }

    @Override
    @Transactional(readOnly = false, 
                   propagation = Propagation.REQUIRED)
    public XDBDocumentID insertOnly(RootCauseData t) {
        // no insertOnly for SQL
        return insert(t);
    }

    /**
     * A plain insert: an existing row for the alert is never overwritten. Instead the
     * DuplicateKeyException is logged as a warning and rethrown.
     */
    @Override
    @Transactional(readOnly = false, 
                   propagation = Propagation.REQUIRED)
    public XDBDocumentID insertOrUpdate(RootCauseData rootCauseData) {
        try {
            return insert(rootCauseData);
        } catch (DuplicateKeyException dke) {
            logger.warn("root cause objects cannot be updated, they are immutable");
            throw dke;
        }
    }

    /**
     * Delegates to insertOrUpdate, so updating a record that already exists throws
     * DuplicateKeyException instead of changing it.
     */
    @Override
    @Transactional(readOnly = false, 
                   propagation = Propagation.REQUIRED)
    public void update(RootCauseData rootCauseData) {
        // no update for SQL
        insertOrUpdate(rootCauseData);
    }

    /**
     * Behaves exactly like update, and no check is made for which version is newer.
     */
    @Override
    @Transactional(readOnly = false, 
                   propagation = Propagation.REQUIRED)
    public void updateIfNewer(RootCauseData rootCauseData) {
        // no update for SQL
        insertOrUpdate(rootCauseData);
    }

    /**
     * Returns false for an unparsable id or when nothing is found. Because fetchById also asserts
     * access, a record the user may not touch throws instead of being deleted.
     */
    @Override
    @Transactional(readOnly = false, 
                   propagation = Propagation.REQUIRED)
    public boolean delete(XDBDocumentID id) {
        UUID alertId = xdbDocumentIdToUUID(id);
        if (alertId == null) {
            logger.error("Failed to delete root cause object with invalid alert id: " + id);
            return false;
        }
        try {
            if (fetchById(id) == null) {
                return false;
            }
            return rootCauseDao.delete(alertId);
        } catch (DataAccessException dae) {
            logger.error("Failed to delete root cause object: " + alertId.toString(), dae);
            throw dae;
        }
    }

    /**
     * Deletes only records that exist and pass the permission filter. Their alert UUIDs are
     * gathered into a set, so an id repeated in the input is deleted once. Returns the DAO's
     * delete count, or 0 when nothing qualifies.
     */
    @Override
    @Transactional(readOnly = false, 
                   propagation = Propagation.REQUIRED)
    public int deleteByIdCollection(Collection<XDBDocumentID> ids) {
        Collection<UUID> alertIds = xdbDocumentIdToUUID(ids);
        if (alertIds.isEmpty()) {
            return 0;
        }
        try {
            List<RootCauseData> dataList = filterWithPermission(rootCauseDao.get(alertIds));
            if (dataList != null && dataList.size() > 0) {
                Set<UUID> alertIdSet = new HashSet<UUID>();
                for (RootCauseData data : dataList) {
                    alertIdSet.add(UUID.fromString(data.getAlertID().getUUID()));
                }
                return rootCauseDao.delete(alertIdSet);
            }
            return 0;
        } catch (DataAccessException dae) {
            logger.error("Failed to delete root cause objects", dae);
            throw dae;
        }
    }

    /**
     * A null resource returns 0. Otherwise access is asserted before every root cause stored for
     * the resource is deleted, and the DAO's row count is returned.
     */
    @Override
    @Transactional(readOnly = false, 
                   propagation = Propagation.REQUIRED)
    public int truncateByResource(Integer resourceId) {
        if (resourceId == null) {
            return 0;
        }
        
        // check if user is allowed to truncate
        FilterUtil.assertAccessGranted(resourceId, "cannot truncate root causes");
        
        try {
            return rootCauseDao.deleteByResourceId(resourceId);
        } catch (DataAccessException dae) {
            logger.error("Failed to delete all records for resource: " + resourceId, dae);
            throw dae;
        }
    }
    
    /**
     * Returns the alert UUIDs of the resource's root causes. A null resource gives an empty list,
     * and denied access throws.
     */
    @Override
    @Transactional(readOnly = true)
    public List<UUID> getByResourceId(Integer resourceId) {
        if (resourceId == null) {
            return Collections.emptyList();
        }
        
        // check if user is allowed to retrieve
        FilterUtil.assertAccessGranted(resourceId, "cannot retrieve root causes");

        try {
            return rootCauseDao.getByResourceId(resourceId);
        } catch (DataAccessException dae) {
            logger.error("Failed to get all rootcause alert ids for resource: " + resourceId, dae);
            throw dae;
        }
    }

    /**
     * Only endTime minus alarmsActivityTime bounds the query, while startTime, startTimeChecking
     * and resourceIds are unused. alarmsActivityTime is unboxed, so it must not be null. For
     * example, endTime 10000 with activity time 3000 passes 7000 to the DAO.
     */
    @Override
    @Transactional(readOnly = true)
    public List<AlarmData> getRootCauseContextAlarms(long startTime, long endTime,
            Long alarmsActivityTime, boolean startTimeChecking,
            List<XDBDocumentID> resourceIds, Set<Integer> excludeMetrics) {
        // only consider endTime and look back period
        List<AlarmDataSqlImpl> alarms = alarmDao.getRootCauseAlarms((endTime - alarmsActivityTime));
        
        // now remove do not care metrics
        if (excludeMetrics != null && !excludeMetrics.isEmpty()) {
            Iterator<AlarmDataSqlImpl> iterator = alarms.iterator();
            while (iterator.hasNext()) {
                AlarmDataSqlImpl alarm = iterator.next();
                // Null alarms and alarms without an attribute key are kept. Only alarms whose key
                // is in excludeMetrics are removed.
                Integer alarmAttribute = alarm == null ? null : alarm.getAttr_key_id();
                if (alarmAttribute != null) {
                    if (excludeMetrics.contains(alarmAttribute)) {
                        iterator.remove();
                    }
                }
            }
        }
        return AlarmDataServiceSqlImpl.toAlarmDataList(alarms);
    }

    /**
     * A null resource gives an empty list. Otherwise access is asserted, and start and end are
     * passed to the DAO unchecked.
     */
    @Override
    @Transactional(readOnly = true)
    public List<RootCauseData> getRootCauseInWindow(Integer resourceId, long start,
            long end) {
        if (resourceId == null) {
            return Collections.emptyList();
        }
        
        // check if user is allowed to retrieve
        FilterUtil.assertAccessGranted(resourceId, "cannot retrieve root cause");

        try {
            return rootCauseDao.getRootCauseInWindow(resourceId, start, end);
        } catch (DataAccessException dae) {
            logger.error("Failed to get all root cause objects for resource in window: " 
                            + resourceId + " [" + start + ", " + end + "]", dae);
            throw dae;
        }
    }

    /**
     * A non-positive n, or null or empty ids, logs a warning and returns empty. The ids are then
     * narrowed to those the user may access, and if none remain the DAO is not queried.
     */
    @Override
    @Transactional(readOnly = true)
    public Collection<SymptomAffectSize> getTopNRootCauseMetric(
            Collection<Integer> resourceIds, Long startTime, Long endTime, int n) {
        if (resourceIds == null || resourceIds.isEmpty() || n <= 0) {
            logger.warn("Invalid query: " + resourceIds + ", n: " + n);
            return Collections.emptyList();
        }
        try {
            resourceIds = FilterUtil.filterResources(resourceIds);
            if (resourceIds.isEmpty()) {
                return Collections.emptyList();
            }
            
            return rootCauseDao.getTopNSymptoms(resourceIds, startTime, endTime, n);
        } catch (DataAccessException dae) {
            logger.error("Failed to get the top n symptoms", dae);
            throw dae;
        }
    }
    

    /**
     * Uses the same guards and permission narrowing as getTopNRootCauseMetric, but ranks resources
     * instead of symptoms.
     */
    @Override
    @Transactional(readOnly = true)
    public List<ResourceRootCause> getTopNRootCauseResources(
            Collection<Integer> resourceIds, Long startTime, Long endTime, int n) {
        if (resourceIds == null || resourceIds.isEmpty() || n <= 0) {
            logger.warn("Invalid query: " + resourceIds + ", n: " + n);
            return Collections.emptyList();
        }
        try {
            resourceIds = FilterUtil.filterResources(resourceIds);
            if (resourceIds.isEmpty()) {
                return Collections.emptyList();
            }
            return rootCauseDao.getTopNResources(resourceIds, startTime, endTime, n);
        } catch (DataAccessException dae) {
            logger.error("Failed to get the top n resources", dae);
            throw dae;
        }
    }

    /**
     * Rebuilds ROOT_CAUSE document ids from the alert UUIDs that getByResourceId returns, so it
     * inherits that method's null handling and access check.
     */
    @Override
    @Transactional(readOnly = true)
    public List<XDBDocumentID> getDocIdByResourceId(Integer resourceId) {
        List<UUID> ids = getByResourceId(resourceId);
        if (ids == null || ids.isEmpty()) {
            return Collections.emptyList();
        }
        List<XDBDocumentID> docIds = new ArrayList<XDBDocumentID>(ids.size());
        for (UUID id : ids) {
            docIds.add(PersistenceService.createXDBDocumentID(ObjectType.ROOT_CAUSE, id.toString()));
        }
        return docIds;
    }
    
    /**
     * Fills the two output lists. resourceStats gets one entry per resource id, holding how many
     * root cause groups name that resource. symptomStats gets one entry per symptom UUID, holding
     * the datapoint count and the sum of affect sizes. Top-level datapoints and each group's
     * datapoints are counted together: a symptom seen with affect size 2.0 at top level and 3.5 in
     * one group yields count 2 and sum 5.5.
     */
    private void computeRootCauseStats(RootCauseData rootCauseData, List<RootCauseResourceStats> resourceStats, 
                                       List<RootCauseSymptomStats> symptomStats) {
        if (rootCauseData == null) {
            return;
        }
        Map<Integer, Integer> resources = new HashMap<Integer, Integer>();
        Map<String, RcStats> symptoms = new HashMap<String, RcStats>();
        Set<RootCauseItemEntry> dps = rootCauseData.getRootCauseDatapoints();
        getSymptomStats(dps, symptoms);
        Set<RootCauseItem> rcg = rootCauseData.getRootCauseGroups();
        if (rcg != null && !rcg.isEmpty()) {
            for (RootCauseItem i : rcg) {
                getResourceStats(i, resources);
                getSymptomStats(i.getDatapoints(), symptoms);
            }
        }
        // now construct stats
        for (Map.Entry<Integer, Integer> resource : resources.entrySet()) {
            // List order follows HashMap iteration, so it is unspecified.
            resourceStats.add(new RootCauseResourceStats(resource.getKey().intValue(), 
                                                         resource.getValue().intValue()));
        }
        for (Map.Entry<String, RcStats> symptom : symptoms.entrySet()) {
            RcStats stats = symptom.getValue();
            symptomStats.add(new RootCauseSymptomStats(symptom.getKey(), 
                                                       stats.count, 
                                                       stats.sum));
        }
    }

    /**
     * Running datapoint count and affect-size total for one symptom UUID while stats are being
     * built.
     */
    private class RcStats {
        int count = 0;
        double sum = 0d;
    }
    
    /**
     * Adds one to the count for the item's resource id, starting at 1 for an id not yet seen. A
     * null item or a null resource id raises a NullPointerException, which is caught and logged,
     * and the item is not counted.
     */
    private void getResourceStats(RootCauseItem item, Map<Integer, Integer> resources) {
        try {
            int resourceId = item.getResourceID().getInternalId();
            int count = 0;
            if (resources.containsKey(resourceId)) {
                count = resources.get(resourceId).intValue();
            }
            resources.put(resourceId, ++count);
        } catch (NullPointerException npe) {
            logger.warn("Invalid/null root cause entry");
        }
        
    }

    /**
     * A null collection adds nothing. An entry whose symptom id is null is logged at info level
     * and skipped through the caught NullPointerException.
     */
    private void getSymptomStats(Collection<RootCauseItemEntry> dps, Map<String, RcStats> symptoms) {
        if (dps == null) {
            return;
        }
        for (RootCauseItemEntry entry : dps) {
            try {
                String symptomId = entry.getSymptomID().getUUID();
                RcStats stats = symptoms.get(symptomId);
                if (stats == null) {
                    stats = new RcStats();
                    symptoms.put(symptomId, stats);
                }
                stats.count++;
                stats.sum += entry.getAffectSize();
            } catch (NullPointerException npe) {
                logger.info("Invalid/null root cause entry");
            }
    
        }
    }
    

    private static XDBDocumentID constructXDBDocumentId(UUID alertId) {
        return PersistenceService.createXDBDocumentID(ObjectType.ROOT_CAUSE, alertId.toString());
    }
    
    /**
     * Returns null instead of throwing, both for null and for a string UUID.fromString rejects,
     * logging the rejected case. Callers treat null as an invalid id.
     */
    public static UUID toUUID(String id) {
        if (id == null) {
            return null;
        }
        try {
            return UUID.fromString(id);
        } catch (Exception e) {
            logger.error("Failed to convert uuid: " + id , e);
            return null;
        }
    }
    /**
     * A null document id and an unparsable UUID part both give null.
     */
    public static UUID xdbDocumentIdToUUID(XDBDocumentID id) {
        if (id == null) {
            return null;
        }
        return toUUID(id.getUUID());
    }

    /**
     * Returns a new list of the convertible UUIDs in input order, keeping duplicates and silently
     * dropping nulls and invalid ids. A null or empty input gives an immutable empty list.
     */
    public static Collection<UUID> xdbDocumentIdToUUID(Collection<XDBDocumentID> ids) {
        if (ids == null || ids.isEmpty()) {
            return Collections.emptyList();
        }
        Collection<UUID> uuids = new ArrayList<UUID>(ids.size());
        for (XDBDocumentID id : ids) {
            UUID uuid = xdbDocumentIdToUUID(id);
            if (uuid == null) {
                continue;
            }
            uuids.add(uuid);
        }
        return uuids;
    }
    
    /**
     * Collects the starting resource and every cached resource reached through CHILD relations,
     * then sorts them by resource kind, with ties left in unspecified order. levels of 0 or less
     * returns only the start, and levels 2 adds its children and grandchildren. The start must be
     * in the cache, since a null from fetchById is dereferenced, and every resource kind must be
     * non-null for the sort.
     */
    @Override
    public List<CachedResourceData> getRootCauseResourcesListFromCache(XDBDocumentID resourceId, int levels)
    {
        // Caps the depth at 10, so a request for 25 levels walks 10.
        if (levels > 10) {
            levels = 10;
        }
        CachedResourceData resourceData =cacheService.fetchById(resourceId);
        Set<XDBDocumentID> idHash = new HashSet<XDBDocumentID>();
        Set<CachedResourceData> resSet = new HashSet<CachedResourceData>();
        resSet.add(resourceData);
        idHash.add(resourceData.getDocId());       
        getRootCauseResourcesListFromCache(resourceData, levels, resSet, idHash);
        List<CachedResourceData> resArray = new ArrayList<CachedResourceData>(resSet);
        Collections.sort(resArray, new Comparator<CachedResourceData>() {

            @Override
            public int compare(CachedResourceData o1, CachedResourceData o2) {
                String k1 = o1.getResourceKey().getResourceKind();
                String k2 = o2.getResourceKey().getResourceKind();
                return k1.compareTo(k2);
            }
        });
        return resArray;
    }
    
    private void getRootCauseResourcesListFromCache(CachedResourceData current, int remaining,
            Set<CachedResourceData> accum, Set<XDBDocumentID> visited)
    {
        // Depth-first walk in which remaining counts the levels still allowed below current.
        // Reaching 0 stops without adding anything.
        if (remaining <= 0) {
            return;
        }
        Set<RelationResourceId> relations = cacheService.getRelationResourceIds(current.getDocId());
        List<XDBDocumentID> children = (relations == null) ? new ArrayList<XDBDocumentID>() :
                new ArrayList<XDBDocumentID>(relations.size());
        if (relations != null) {
            for (RelationResourceId rri : relations) {
                // Only CHILD relations are followed, in any letter case. Ids already visited are
                // skipped, which keeps cycles and shared children from being walked again.
                if (!rri.getRelation().equalsIgnoreCase("CHILD")) {
                    continue;
                }
                if (!visited.contains(rri.getResourceId())) {
                    children.add(rri.getResourceId());
                }
            }
        }
        List<CachedResourceData> childrenData = new ArrayList<CachedResourceData>();
        for (XDBDocumentID child : children) {
            // Children missing from the cache are dropped and are neither marked visited nor
            // walked.
            CachedResourceData rs = cacheService.fetchById(child.getInternalId());
            if (rs != null) {
                childrenData.add(rs);
            }
        }
        // All children are marked visited before recursion into any of them, so a resource also
        // reachable from a sibling's subtree is not added or walked a second time.
        for (CachedResourceData rData : childrenData) {
            visited.add(rData.getDocId());
        }
        accum.addAll(childrenData);
        for (CachedResourceData rData : childrenData) {
            getRootCauseResourcesListFromCache(rData, remaining - 1, accum, visited);
        }
    }

}
