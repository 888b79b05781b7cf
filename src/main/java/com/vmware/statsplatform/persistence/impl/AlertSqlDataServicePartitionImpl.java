/*
 * Implements the alert data service on top of SQL. Reads and writes go through the alert DAO,
 * whose rows are turned into AlertData objects by the local resource caching service, and
 * metric-violation lookups go through the root-cause DAO. Most queries are built as AlertQuerySpec
 * filter groups and handed to AlertSqlQueryBuilder. The builder yields the SQL text and bind
 * variables, plus a resource-id set that can cut a query short with an empty result. Write paths
 * check access on the alert's resource and pick insert or update by first fetching the stored
 * alert. Time-grouped queries bucket alerts by date range in the user's time zone, and copying a
 * resource across shards is handed to a sharding client bean looked up on first use.
 */
package com.vmware.statsplatform.persistence.impl;

import com.integrien.alive.common.adapter3.events.EventConstants;
import com.integrien.alive.common.util.CommonConstants;
import com.vmware.statsplatform.persistence.PersistenceService;
import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.alert.AlertData;
import com.vmware.statsplatform.persistence.alert.AlertDataForGroupByTime;
import com.vmware.statsplatform.persistence.alert.AlertDataSqlImpl;
import com.vmware.statsplatform.persistence.alert.AlertGroupData;
import com.vmware.statsplatform.persistence.alert.AlertGroupSearchResult;
import com.vmware.statsplatform.persistence.alert.AlertSearchResult;
import com.vmware.statsplatform.persistence.alert.IAlertDataService;
import com.vmware.statsplatform.persistence.alert.MetricViolationData;
import com.vmware.statsplatform.persistence.alert.ResourceHealthData;
import com.vmware.statsplatform.persistence.alert.ResourceIdSearchResult;
import com.vmware.statsplatform.persistence.cache.ResourceCache;
import com.vmware.statsplatform.persistence.cache.ResourceDataCachingService;
import com.vmware.statsplatform.persistence.filter.FilterUtil;
import com.vmware.statsplatform.persistence.resource.IResourceDataCachingService;
import com.vmware.statsplatform.persistence.rootcause.RootCauseData;
import com.vmware.statsplatform.persistence.rootcause.RootCauseSqlDao;
import com.vmware.statsplatform.persistence.util.UserSessionUtils;
import com.vmware.vcops.alerts.TimeHelper;
import com.vmware.vcops.platform.api.UserContext;
import com.vmware.vcops.platform.api.UserContextHolder;
import com.vmware.vcops.platform.api.model.alarm.query.AlertField;
import com.vmware.vcops.platform.api.model.alarm.query.AlertFilterGroup;
import com.vmware.vcops.platform.api.model.alarm.query.AlertGroupQuerySpec;
import com.vmware.vcops.platform.api.model.alarm.query.AlertQuerySpec;
import com.vmware.vcops.platform.api.model.alarm.query.Filter;
import com.vmware.vcops.platform.api.model.alarm.query.FilterGroup;
import com.vmware.vcops.platform.api.model.alarm.query.QueryCompareOperator;
import com.vmware.vcops.platform.api.model.alarm.query.SortCriteria;
import com.vmware.vcops.platform.common.ObjectType;
import com.vmware.vcops.platform.common.PlatformEnvironment;
import com.vmware.vcops.platform.common.XDBDocumentID;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Alert SQL data access service
 */
public class AlertSqlDataServicePartitionImpl extends BasicSqlService implements IAlertDataService {
    private static Logger logger = LoggerFactory.getLogger(AlertSqlDataServicePartitionImpl.class.getName());
    /**
     * Does the SQL work for alerts and supplies the converter that every AlertSqlQueryBuilder here
     * is built with. It is used without a null check, so setAlertDao must run before any query or
     * write.
     */
    private AlertSqlDataDao alertDao;
    /**
     * Used only by the two getMetricViolations overloads, which load root-cause rows by alert
     * UUID.
     */
    private RootCauseSqlDao rootCauseDao;
    /**
     * Resolved from Spring by getResourceDataCachingSrv and stays null until a row conversion or
     * resource-id lookup first needs it.
     */
    private IResourceDataCachingService resourceDataCachSrv = null;
    /**
     * Looked up from Spring on the first copyAndUpdateResource call and reused on later calls.
     */
    private IAlertDataService alertShardingClient = null;




    public void setAlertDao(AlertSqlDataDao alertDao) {
        this.alertDao = alertDao;
    }

    public void setRootCauseDao(RootCauseSqlDao dao) {
        this.rootCauseDao = dao;
    }

    /**
     * Looks up the local caching bean on the first call and keeps it in the field, so later
     * conversions skip the Spring lookup.
     */
    private IResourceDataCachingService getResourceDataCachingSrv() {
        if (resourceDataCachSrv == null) {
            // The returned instance is discarded; only the static getBean call on the next line
            // supplies the bean.
            SpringService.getInstance();
            resourceDataCachSrv = SpringService.getBean(SpringService.Beans.DataService.LOCAL_CACHING, ResourceDataCachingService.class);
        }
        return resourceDataCachSrv;
    }

    /**
     * Returns null for a null id or a missing row. Otherwise it checks access on the row's integer
     * resource id and converts the row with the caching service. Insert, update and delete paths
     * in this class use it as their existence test, so they pass through this access check as
     * well.
     */
    @Override
    @Transactional(readOnly = true)
    public AlertData fetchById(XDBDocumentID id) {
        if (id == null) {
            return null;
        }
        AlertDataSqlImpl alert = alertDao.fetchById(id);
        if (alert == null) {
            return null;
        }
        FilterUtil.assertAccessGranted(alert.getResource_id(), "cannot retrieve alert");
        return alert.toAlertData(getResourceDataCachingSrv());
    }

    /**
     * The resource id is ignored; lookup uses the document id alone, with the same access check
     * and null results as fetchById(id).
     */
    @Override
    public AlertData fetchById(int resourceId, XDBDocumentID id) {
        return fetchById(id);
    }

    /**
     * Inserts when the alert has no id or no stored row exists. Otherwise it overwrites the stored
     * row only when data.newer(stored) is true. A stored alert that is not older stays as it is,
     * and the caller is not told the write was skipped.
     */
    @Override
    @Transactional(readOnly = false, propagation = Propagation.REQUIRED)
    public void updateIfNewer(AlertData data) {
        if (data == null) {
            return;
        }
        FilterUtil.assertAccessGranted(data.getResourceID(), "cannot update alert");
        if (data.getId() == null) {
            insert(data);
        } else {
            AlertData alertFetched = fetchById(data.getId());
            if (alertFetched == null) {
                insert(data);
            } else {
                if (data.newer(alertFetched)) {
                    updateOnly(data);
                }
            }
        }
    }

    /**
     * Builds one EQ filter on alertID that carries the whole UUID list, so a single query matches
     * any of the ids; the ObjectType argument is not used. The query goes through
     * queryAlerts(spec), so the empty resource-id short cut applies and rows are converted without
     * the per-row permission filter.
     */
    @Override
    @Transactional(readOnly = true)
    public List<AlertData> fetchByUuid(Collection<UUID> ids, ObjectType obj) {
        if (ids == null || ids.isEmpty()) {
            return Collections.emptyList();
        }

        AlertFilterGroup.AlertFilterGroupBuilder builder = AlertFilterGroup.builder();
        // Copying into an ArrayList gives the filter a List whatever Collection type the caller
        // passed.
        builder.addFilter(new Filter(AlertField.alertID, QueryCompareOperator.EQ, new ArrayList<UUID>(ids)));
        AlertQuerySpec spec = new AlertQuerySpec(builder.build());
        AlertSearchResult searchResult = queryAlerts(spec);

        return searchResult.alerts;
    }

    /**
     * Same alertID filter as fetchByUuid, but it runs through queryAlertsPrimaryAndRedundant. That
     * path builds with the extra true flag and skips the empty resource-id short cut, and this
     * method has no transaction annotation.
     */
    @Override
    public List<AlertData> fetchByUuidPrimaryAndRedundant(Collection<UUID> ids, ObjectType obj) {
        if (ids == null || ids.isEmpty()) {
            return Collections.emptyList();
        }

        AlertFilterGroup.AlertFilterGroupBuilder builder = AlertFilterGroup.builder();
        builder.addFilter(new Filter(AlertField.alertID, QueryCompareOperator.EQ, new ArrayList<UUID>(ids)));
        AlertQuerySpec spec = new AlertQuerySpec(builder.build());
        AlertSearchResult searchResult = queryAlertsPrimaryAndRedundant(spec);

        return searchResult.alerts;
    }

    /**
     * Checks access on the resource, then returns the DAO's list of alert document ids for it
     * unchanged.
     */
    @Override
    @Transactional(readOnly = true)
    public List<XDBDocumentID> getDocIdByResourceId(Integer resourceId) {
        FilterUtil.assertAccessGranted(resourceId, "cannot retrieve alerts");
        return alertDao.getDocIdByResourceId(resourceId);
    }

    /**
     * Same access check as above; the DAO returns alert UUIDs instead of document ids.
     */
    @Override
    @Transactional(readOnly = true)
    public List<UUID> getByResourceId(Integer resourceId) {
        FilterUtil.assertAccessGranted(resourceId, "cannot retrieve alerts");
        return alertDao.getByResourceId(resourceId);
    }

    /**
     * Checks access, then removes the resource's alerts through the DAO and returns the count the
     * DAO reports.
     */
    @Override
    @Transactional(readOnly = false, propagation = Propagation.REQUIRED)
    public int truncateByResource(Integer resourceId) {
        FilterUtil.assertAccessGranted(resourceId, "cannot truncate alerts");

        return alertDao.truncateByResource(resourceId);
    }

    /**
     * Parses each document id's UUID string and reuses fetchByUuid, so an empty set yields an
     * empty list. A null set throws at ids.size(), and a malformed UUID string makes
     * UUID.fromString throw IllegalArgumentException.
     */
    @Override
    @Transactional(readOnly = true)
    public List<AlertData> fetchByIdSet(Set<XDBDocumentID> ids) {
        List<UUID> uuidList = new ArrayList<UUID>(ids.size());
        for (XDBDocumentID xdbID : ids) {
            uuidList.add(UUID.fromString(xdbID.getUUID()));
        }
        return fetchByUuid(uuidList, null);
    }

    /**
     * Returns null for a null alert. Otherwise it checks access, assigns a fresh random ALERT
     * document id when none is set, writes the row and returns the id. The id is set on the
     * caller's object, so the caller sees the generated id afterwards.
     */
    @Override
    @Transactional(readOnly = false, propagation = Propagation.REQUIRED)
    public XDBDocumentID insert(AlertData alert) {
        if (alert == null) {
            return null;
        }
        FilterUtil.assertAccessGranted(alert.getResourceID(), "cannot insert alert");
        if (alert.getId() == null) {
            alert.setId(PersistenceService.createXDBDocumentID(ObjectType.ALERT, UUID.randomUUID().toString()));
        }
        // The SQL row is built after the id is filled in, so the stored row carries the same id
        // that is returned.
        alertDao.insert(new AlertDataSqlImpl(alert));
        return alert.getId();
    }

    /**
     * Does one fetch and at most one insert per element. A null collection throws, and null
     * elements are skipped by insertIfNotExisted.
     */
    @Override
    public void insertIfNotExist(Collection<AlertData> data) {
        for (AlertData alert : data) {
            insertIfNotExisted(alert);
        }
    }

    /**
     * Returns the new id when the alert was inserted, and null both for a null alert and for one
     * whose id is already stored. fetchById(null) returns null, so an alert without an id is
     * always inserted with a generated id.
     */
    public XDBDocumentID insertIfNotExisted(AlertData alert) {
        if (alert == null) {
            return null;
        }

        if (fetchById(alert.getId()) == null) {
            return insert(alert);
        }

        return null;
    }

    /**
     * Inserts when no stored alert matches the id, including when the id is null. Otherwise it
     * goes through update, which fetches the row a second time before writing. Unlike
     * updateIfNewer, the incoming data overwrites the stored row without comparing which is newer.
     */
    @Override
    @Transactional(readOnly = false, propagation = Propagation.REQUIRED)
    public XDBDocumentID insertOrUpdate(AlertData alert) {
        if (alert == null) {
            return null;
        }

        if (fetchById(alert.getId()) == null) {
            return insert(alert);
        } else {
            update(alert);
            return alert.getId();
        }
    }

    /**
     * Just insert the alert data without checking existance
     */
    @Override
    @Transactional(readOnly = false, propagation = Propagation.REQUIRED)
    public XDBDocumentID insertOnly(AlertData alert) {
        // Still gets the null check, access check and id generation of insert; only the existence
        // fetch is skipped.
        return insert(alert);
    }

    /**
     * A null alert is ignored, and an alert without an id throws a RuntimeException. If the stored
     * row is missing, the alert is inserted instead, so updating a row that is not there does not
     * fail.
     */
    @Override
    @Transactional(readOnly = false, propagation = Propagation.REQUIRED)
    public void update(AlertData alert) {
        if (alert == null) {
            return;
        }
        if (alert.getId() == null) {
            throw new RuntimeException("Cannot update an alert object without alert id");
        }
        FilterUtil.assertAccessGranted(alert.getResourceID(), "cannot update alert");

        AlertData alertFetched = fetchById(alert.getId());
        if (alertFetched == null) {
            insert(alert);
        } else {
            updateOnly(alert);
        }
    }

    /**
     * Just update the alert data without compare logic
     */
    private void updateOnly(AlertData alert) {
        if (alert == null) {
            return;
        }
        // Repeats the access check that update and updateIfNewer already made, so this helper is
        // guarded even if called from another path.
        FilterUtil.assertAccessGranted(alert.getResourceID(), "cannot update alert");
        alertDao.update(new AlertDataSqlImpl(alert));
    }

    /**
     * Returns false for a null id or UUID. It fetches first, so a missing alert also returns false
     * and the access check on its resource runs before the DAO delete. Otherwise the result is
     * whatever the DAO reports.
     */
    @Override
    @Transactional(readOnly = false, propagation = Propagation.REQUIRED)
    public boolean delete(XDBDocumentID id) {
        if (id == null || id.getUUID() == null) {
            return false;
        }

        AlertData alertData = fetchById(id);
        if (alertData != null) {
            return alertDao.delete(id.getUUID());
        }
        return false;
    }

    /**
     * Resolves the ids to stored alerts first and deletes only those found, returning the DAO's
     * count. Ids with no matching row are dropped without notice, and a null or empty collection
     * returns 0 without querying.
     */
    @Override
    @Transactional(readOnly = false, propagation = Propagation.REQUIRED)
    public int deleteByIdCollection(Collection<XDBDocumentID> ids) {
        if (ids == null || ids.isEmpty()) {
            return 0;
        }
        List<UUID> uuidList = new ArrayList<UUID>(ids.size());
        for (XDBDocumentID xdbID : ids) {
            uuidList.add(UUID.fromString(xdbID.getUUID()));
        }
        List<AlertData> alertList = fetchByUuid(uuidList, null);
        if (alertList != null && alertList.size() > 0) {
            // The ids sent to the DAO come from the fetched alerts, not the input, so only ids
            // whose rows were found are deleted.
            List<XDBDocumentID> tmpIds = new ArrayList<>();
            for (AlertData data : alertList) {
                tmpIds.add(data.getId());
            }
            return alertDao.deleteByIdCollection(toUUIDList(tmpIds));
        }
        return 0;
    }

    /**
     * Loads the root-cause row for one alert UUID. When the row has violation data, it returns a
     * one-entry map keyed by a METRIC_VIOLATION_HISTORY document id built from the row's alert
     * UUID with a null lib path. It returns null, not an empty map, for a null alert or id and for
     * a missing row or missing violation data.
     */
    @Override
    @Transactional(readOnly = true)
    public Map<XDBDocumentID, MetricViolationData> getMetricViolations(AlertData alert) {
        if(alert == null || alert.getId() == null||alert.getId().getUUID() == null){
            return null;
        }
        UUID alertId = UUID.fromString(alert.getId().getUUID());
        RootCauseData rootCauseData = rootCauseDao.get(alertId);
        if (rootCauseData != null && rootCauseData.getMetricViolationData()!= null ) {
            // Access is checked against the root-cause row's resource, not the passed alert's, and
            // only after the row is found.
            FilterUtil.assertAccessGranted(rootCauseData.getResourceID(),
                    "cannot retrieve metric violation information");
            Map<XDBDocumentID, MetricViolationData> results = new HashMap<XDBDocumentID, MetricViolationData>();
            results.put(new XDBDocumentID(ObjectType.METRIC_VIOLATION_HISTORY, rootCauseData.getAlertID().getUUID(), null),
                    rootCauseData.getMetricViolationData());
            return results;
        }
        return null;
    }

    /**
     * Unlike the single-alert overload, the no-result cases return an empty map. Alerts on
     * resources that fail isResourceGranted are skipped through that check rather than through
     * assertAccessGranted.
     */
    @Override
    @Transactional(readOnly = true)
    public Map<XDBDocumentID, MetricViolationData> getMetricViolations(Set<AlertData> alerts) {
        if(alerts == null || alerts.isEmpty()){
            return Collections.emptyMap();
        }
        List<UUID> alertIds = new ArrayList<UUID>(alerts.size());
        for(AlertData alert : alerts){
            if(alert!= null && FilterUtil.isResourceGranted(alert.getResourceID())){
                // Alerts whose id the helper cannot turn into a UUID come back as null and are
                // skipped.
                UUID alertId = RootCauseSqlDataServiceImpl.xdbDocumentIdToUUID(alert.getId());
                if (alertId == null){
                    continue;
                }
                alertIds.add(alertId);
            }
        }
        if(alertIds.isEmpty()){
            return Collections.emptyMap();
        }
        // One DAO call loads the rows for every collected id instead of one call per alert.
        List<RootCauseData> rootCauseDataList = rootCauseDao.get(alertIds);
        if(rootCauseDataList == null || rootCauseDataList.isEmpty()){
            return Collections.emptyMap();
        }
        Map<XDBDocumentID, MetricViolationData> results = new HashMap<XDBDocumentID, MetricViolationData>();
        for(RootCauseData rootCauseData : rootCauseDataList){
            // Rows without violation data add no entry, so the map can hold fewer entries than
            // there were alerts.
            if(rootCauseData != null && rootCauseData.getMetricViolationData()!= null ){
                results.put(new XDBDocumentID(ObjectType.METRIC_VIOLATION_HISTORY,
                        rootCauseData.getAlertID().getUUID(), null), rootCauseData.getMetricViolationData());
            }
        }
        if(results.isEmpty()){
            return Collections.emptyMap();
        }
        return results;
    }

    /**
     * Both resource-health overloads only log a warning and return an empty immutable map,
     * whatever is passed.
     */
    @Override
    public Map<XDBDocumentID, ResourceHealthData> getResourceHealth(AlertData alerts) {
        logger.warn("Resource health is deprecated");
        return Collections.emptyMap();
    }

    @Override
    public Map<XDBDocumentID, ResourceHealthData> getResourceHealth(Set<AlertData> alerts) {
        logger.warn("Resource health is deprecated");
        return Collections.emptyMap();
    }

    /**
     * Matches alerts whose suspend_util is at or before the given time and whose control state is
     * suspended or suppressed; both filters go into one filter group. With time 1000, rows with
     * suspend_util 900 or 1000 qualify and 1001 does not.
     */
    @Override
    @Transactional(readOnly = true)
    public List<AlertData> getSuspendedAlerts(long time) {
        AlertFilterGroup.AlertFilterGroupBuilder builder = AlertFilterGroup.builder();
        builder.addFilter(new Filter(AlertField.suspend_util, QueryCompareOperator.LT_EQ, new Long[] { time }));
        builder.addFilter(new Filter(AlertField.control_state, QueryCompareOperator.EQ, Arrays.asList(new CommonConstants.AlertStateEnum[]{
                CommonConstants.AlertStateEnum.ALERT_STATE_SUSPENDED,
                CommonConstants.AlertStateEnum.ALERT_STATE_SUPPRESSED
        })));

        AlertQuerySpec spec = new AlertQuerySpec(builder.build());
        AlertSearchResult searchResult = queryAlerts(spec);

        return searchResult.alerts;
    }

    /**
     * Hands straight to the DAO with no access check, unlike truncateByResource.
     */
    @Override
    @Transactional(readOnly = false, propagation = Propagation.REQUIRED)
    public void truncate() {
        alertDao.truncate();
    }

    /**
     * Returns null, not an empty map, for a null or empty resource list. Otherwise one query
     * fetches alerts with cancel_time 0 on any of the resources, narrowed to the given alert types
     * when some are passed, and groups the results by resource id.
     */
    @Override
    @Transactional(readOnly = true)
    public Map<XDBDocumentID, Set<AlertData>> getAllActiveAlerts(List<XDBDocumentID> resourceIds, Collection<CommonConstants.AlertTypeEnum> alertTypes) {
        if(resourceIds == null || resourceIds.isEmpty()){
            return null;
        }

        AlertFilterGroup.AlertFilterGroupBuilder builder = AlertFilterGroup.builder();

        if(resourceIds != null && !resourceIds.isEmpty()) {
            List<UUID> resourceIDList = new ArrayList<UUID>(resourceIds.size());
            for (XDBDocumentID xdbDocumentID : resourceIds) {
                resourceIDList.add(UUID.fromString(xdbDocumentID.getUUID()));
            }


            builder.addFilter(new Filter(AlertField.resourceId, QueryCompareOperator.EQ, resourceIDList));
        }
        // cancel_time 0 selects alerts that have not been canceled; getCanceledAlerts selects the
        // opposite with a test greater than 0.
        builder.addFilter(new Filter(AlertField.cancel_time, QueryCompareOperator.EQ, new Long[]{ 0L }));

        if(alertTypes != null && !alertTypes.isEmpty()) {
            List<Integer> alertTypeIds = new ArrayList<Integer>(alertTypes.size());
            for (CommonConstants.AlertTypeEnum alertTypeEnum : alertTypes) {
                // Each type enum is reduced to its integer code, because the alert_type filter
                // compares numbers.
                alertTypeIds.add(alertTypeEnum.getType());
            }
            builder.addFilter(new Filter(AlertField.alert_type, QueryCompareOperator.EQ, alertTypeIds));
        }

        AlertQuerySpec spec = new AlertQuerySpec(builder.build());
        AlertSearchResult searchResult = queryAlerts(spec);

        // Every requested resource gets a key first, so a resource with no active alerts maps to
        // an empty set rather than being absent.
        Map<XDBDocumentID, Set<AlertData>> retVal = new HashMap<XDBDocumentID, Set<AlertData>>();
        for (XDBDocumentID resourceId : resourceIds) {
            retVal.put(resourceId, new HashSet<AlertData>());
        }

        for (AlertData oneAlert : searchResult.alerts) {
            // Results are filed under the alert's own resource id. If that id is not one of the
            // requested keys, a new set is added for it, so the map can end up with more keys than
            // were requested.
            Set<AlertData> alerts = retVal.get(oneAlert.getResourceID());
            if (alerts == null) {
                alerts = new HashSet<AlertData>();
                retVal.put(oneAlert.getResourceID(), alerts);
            }
            alerts.add(oneAlert);
        }
        return retVal;
    }

    /**
     * Same cancel_time 0 filter with no resource or type restriction; the result is one flat list
     * of every alert the query returns.
     */
    @Override
    @Transactional(readOnly = true)
    public List<AlertData> getAllActiveAlerts() {
        AlertFilterGroup.AlertFilterGroupBuilder builder = AlertFilterGroup.builder();
        builder.addFilter(new Filter(AlertField.cancel_time, QueryCompareOperator.EQ, new Long[]{ 0L }));

        AlertQuerySpec spec = new AlertQuerySpec(builder.build());
        AlertSearchResult searchResult = queryAlerts(spec);

        return searchResult.alerts;
    }

    /**
     * Selects alerts canceled strictly before cancelTime: cancel_time must be above 0 and below
     * cancelTime. With cancelTime 5000, a row at 4999 matches, while 0 (not canceled) and 5000 do
     * not.
     */
    @Override
    @Transactional(readOnly = true)
    public List<AlertData> getCanceledAlerts(long cancelTime) {
        AlertFilterGroup.AlertFilterGroupBuilder builder = AlertFilterGroup.builder();
        builder.addFilter(new Filter(AlertField.cancel_time, QueryCompareOperator.GT, new Long[]{ 0L }));
        builder.addFilter(new Filter(AlertField.cancel_time, QueryCompareOperator.LT, new Long[]{ cancelTime }));

        AlertQuerySpec spec = new AlertQuerySpec(builder.build());
        AlertSearchResult searchResult = queryAlerts(spec);

        return searchResult.alerts;
    }

    /**
     * Returns null for a null spec. When the builder reports a non-null but empty resource-id set,
     * an empty result with total 0 is returned without running any SQL; a null set lets the query
     * run.
     */
    @Override
    @Transactional(readOnly = true)
    public AlertSearchResult queryAlerts(AlertQuerySpec spec) {
        if (spec == null) {
            return null;
        }
        AlertSqlQueryBuilder qb = new AlertSqlQueryBuilder(spec, alertDao.getConverter());
        if(qb.getResourceIdSet() != null && qb.getResourceIdSet().isEmpty()){
            List<AlertData> emptyList = new ArrayList<AlertData>();
            return new AlertSearchResult(PlatformEnvironment.getShardInstanceName(), emptyList, 0);
        }
        
        return queryAlerts(qb);
    }
    
    /**
     * Like queryAlerts(spec), but it builds with the extra true flag and skips the empty
     * resource-id short cut, so the query always runs.
     */
    public AlertSearchResult queryAlertsPrimaryAndRedundant(AlertQuerySpec spec) {
        if (spec == null) {
            return null;
        }
   
        AlertSqlQueryBuilder qb = new AlertSqlQueryBuilder(spec, alertDao.getConverter(), true);
        return queryAlerts(qb);
    }
    
   
    /**
     * Paginated queries run a separate count query, so the total covers every match and not just
     * the page: a page of 20 rows out of 135 reports total 135. Otherwise the total is the number
     * of rows converted. Rows are converted with checkPermission false, so no per-row permission
     * filter is applied here.
     */
    private AlertSearchResult queryAlerts(AlertSqlQueryBuilder qb) {
        if (qb.isPaginatedQuery()) {
            int total = alertDao.queryCount(qb.getCountQuery(), qb.getVars());

            List<AlertDataSqlImpl> alertsSql = alertDao.queryAlerts(qb.getQuery(), qb.getVars());
            List<AlertData> alerts = toAlertDataList(alertsSql, false);
            return new AlertSearchResult(PlatformEnvironment.getShardInstanceName(), alerts, total);
        } else {
            List<AlertDataSqlImpl> alertsSql = alertDao.queryAlerts(qb.getQuery(), qb.getVars());
            List<AlertData> alerts = toAlertDataList(alertsSql, false);
            return new AlertSearchResult(PlatformEnvironment.getShardInstanceName(), alerts, alerts.size());
        }
    }

    /**
     * Time grouping has its own path. Other group-by kinds run one grouped SQL query from the
     * builder and report the number of groups as the total.
     */
    @Override
    public AlertGroupSearchResult queryAlertGroups(AlertGroupQuerySpec spec) {
        if (spec == null) {
            return null;
        }
        if(spec.getGroupBy() == AlertGroupQuerySpec.GroupBy.GROUP_BY_TIME){
            return queryAlertGroupsByTime(spec);
        }

        AlertSqlQueryBuilder qb = new AlertSqlQueryBuilder(spec, alertDao.getConverter());
        if(qb.getResourceIdSet() != null && qb.getResourceIdSet().isEmpty()){
            List<AlertGroupData> emptyList = new ArrayList<AlertGroupData>();
            return new AlertGroupSearchResult(PlatformEnvironment.getShardInstanceName(), emptyList, 0);
        }
        List<AlertGroupData> alertGroups = alertDao.queryAlertGroups(qb.getGroupQuery(spec.getGroupBy()), qb.getVars());
        
        return new AlertGroupSearchResult(PlatformEnvironment.getShardInstanceName(), alertGroups, alertGroups.size());
    }
    
    /**
     * Builds time buckets in two passes. Alerts starting at or after last week's start time are
     * fetched and bucketed by constructAlertGroupData. Then the first row of a query on older
     * alerts, sorted on alert_level, adds one trailing group that has a null count and takes its
     * level from that alert.
     */
    private AlertGroupSearchResult queryAlertGroupsByTime(AlertGroupQuerySpec spec) {
        if (spec == null) {
            return null;
        }
        // The current time is read in the calling user's time zone, so the TimeHelper bucket
        // boundaries follow that zone.
        UserContext userContext = UserContextHolder.get();

        Calendar currentDate = Calendar.getInstance(userContext.getTimeZone());
        TimeHelper timeHelper = new TimeHelper(currentDate);
        // The caller's filters are copied into a plain FilterGroup, so they can be nested as one
        // filter inside each of the two new builders next to a start_time bound.
        FilterGroup<AlertField<?>> filterGroup = new FilterGroup<AlertField<?>>(spec.getFilterGroup().getOperator(), spec.getFilterGroup().getFilters());
        
        AlertFilterGroup.AlertFilterGroupBuilder builder = AlertFilterGroup.builder();
        builder.addFilter(filterGroup);
        builder.addFilter(new Filter(AlertField.start_time, QueryCompareOperator.GT_EQ, new Long[]{ timeHelper.getLastWeekStartTime() }));
        AlertQuerySpec specForAlerts = new AlertQuerySpec(builder.build());
        // Count and from are both set to -1 for the recent-alerts query, while the older-alert
        // query below sets count 1 and from 0.
        specForAlerts.setCount(-1);
        specForAlerts.setFrom(-1);

        AlertSqlQueryBuilder qb = new AlertSqlQueryBuilder(specForAlerts, alertDao.getConverter());

        if (qb.getResourceIdSet() != null && qb.getResourceIdSet().isEmpty()) {
            List<AlertGroupData> emptyList = new ArrayList<AlertGroupData>();
            return new AlertGroupSearchResult(PlatformEnvironment.getShardInstanceName(), emptyList, 0);
        }
        
        List<AlertDataForGroupByTime> alerts = alertDao.queryAlertsForGroupByTime(qb.getQuery(), qb.getVars());
        // constructAlertGroupData only merges an alert into the group just before it, so one date
        // range interrupted by rows of another produces two groups with the same name.
        List<AlertGroupData> alertGroups = constructAlertGroupData(alerts, timeHelper);
        
        AlertFilterGroup.AlertFilterGroupBuilder builderForOlderAlerts = AlertFilterGroup.builder();
        builderForOlderAlerts.addFilter(filterGroup);
        builderForOlderAlerts.addFilter(new Filter(AlertField.start_time, QueryCompareOperator.LT, new Long[]{ timeHelper.getLastWeekStartTime() }));
        AlertQuerySpec specForOlderAlerts = new AlertQuerySpec(builderForOlderAlerts.build());
        specForOlderAlerts.setCount(1);
        specForOlderAlerts.setFrom(0);
        
        SortCriteria<AlertField<?>> sortCriteria = new SortCriteria<AlertField<?>>(AlertField.alert_level, false);
        specForOlderAlerts.setSortCriterias(Arrays.asList(new SortCriteria[] { sortCriteria }));
        
        AlertSqlQueryBuilder queryBuilderForOlderAlerts = new AlertSqlQueryBuilder(specForOlderAlerts, alertDao.getConverter());
        // On an empty resource-id set the whole result is empty, including any recent groups
        // already built above.
        if(queryBuilderForOlderAlerts.getResourceIdSet() != null && queryBuilderForOlderAlerts.getResourceIdSet().isEmpty()){
            List<AlertGroupData> emptyList = new ArrayList<AlertGroupData>();
            return new AlertGroupSearchResult(PlatformEnvironment.getShardInstanceName(), emptyList, 0);
        }
        
        alerts = alertDao.queryAlertsForGroupByTime(queryBuilderForOlderAlerts.getQuery(), queryBuilderForOlderAlerts.getVars());
        if(alerts != null && !alerts.isEmpty()) {
            AlertDataForGroupByTime alert = alerts.get(0);
            // The older alert's start time picks the date-range name used as both group name and
            // label; the group takes that single alert's criticality.
            TimeHelper.DataRangeEnum dataRange = timeHelper.getDateRange(alert.getStart_time_utc());
            AlertGroupData olderAlertGroup = new AlertGroupData(dataRange.getName(), dataRange.getName(), null, 
                    EventConstants.AlertCriticalityEnum.getAlertCriticalityByLevel(alert.getCriticality().shortValue()));
            alertGroups.add(olderAlertGroup);
        }
        return new AlertGroupSearchResult(PlatformEnvironment.getShardInstanceName(), alertGroups, alertGroups.size());
    }
    
    /**
     * Adds one to the group's count and raises its max level when this alert's criticality is
     * higher. For example, a group at level 2 with count 3 that meets a level 4 alert becomes
     * count 4 at level 4, while a level 1 alert only bumps the count.
     */
    private void updateAlertGroup(AlertGroupData groupData, AlertDataForGroupByTime alert) {
        int alertCountInGroup = groupData.getAlertCount();
        groupData.setAlertCount(alertCountInGroup + 1);
        if(groupData.getMaxAlertLevel().getLevel() < alert.getCriticality().shortValue()) {
            groupData.setMaxAlertLevel(EventConstants.AlertCriticalityEnum.getAlertCriticalityByLevel(alert.getCriticality().shortValue()));
        }
    }

    private List<AlertData> toAlertDataList(List<AlertDataSqlImpl> alertsSql) {
    	return toAlertDataList(alertsSql, true);
    }
    
    /**
     * With checkPermission, the allowed-resource set is read once, and each row whose resource is
     * not in it is dropped; a null set lets every row through. In both modes, rows whose
     * conversion returns null are dropped, so the result can be shorter than the input. A null
     * input gives an empty immutable list.
     */
    private List<AlertData> toAlertDataList(List<AlertDataSqlImpl> alertsSql, boolean checkPermission) {
        if (alertsSql == null) {
            return Collections.emptyList();
        }
        List<AlertData> result = new ArrayList<AlertData>(alertsSql.size());
        if (checkPermission) {
        	// get the allowed resources once for the whole list
            Set<Integer> allowedResources = UserSessionUtils.getAllAllowedResources();
            for (AlertDataSqlImpl alert : alertsSql) {
                if (allowedResources != null && !FilterUtil.isResourceGranted(alert.getResource_id(), allowedResources)) {
                    continue;
                }
                AlertData alertData = alert.toAlertData(getResourceDataCachingSrv());
                if (alertData != null) {
                    result.add(alertData);
                }
            }
        } else {
            for (AlertDataSqlImpl alert : alertsSql) {
                AlertData alertData = alert.toAlertData(getResourceDataCachingSrv());
                if (alertData != null) {
                    result.add(alertData);
                }
            }
        }
        return result;
    }

    /**
     * A null resource id gives an empty list. Otherwise access is checked once for that resource,
     * and the DAO's rows between start and end are converted with checkPermission false.
     */
    @Override
    @Transactional(readOnly = true)
    public List<AlertData> getAlertsInWindow(Integer resourceId, long start, long end) {
        if (resourceId == null){
            return Collections.emptyList();
        }
        FilterUtil.assertAccessGranted(resourceId, "cannot retrieve alerts");
        List<AlertDataSqlImpl> alertDataSqlImplList = alertDao.getAlertsInWindow(resourceId, start, end);
        return toAlertDataList(alertDataSqlImplList, false);
    }

    /**
     * Returns an empty map when either argument is null or empty. The resource list is narrowed by
     * FilterUtil.filterResources before counting. Only ACTIVE and SUSPENDED produce entries, each
     * from its own DAO call, so any other requested field is missing from the map.
     */
    @Override
    @Transactional(readOnly = true)
    public Map<AlertsField, Integer> getAlertCounts(Collection<Integer> resourceIds, Set<AlertsField> alertFields) {
        if (resourceIds == null || resourceIds.isEmpty()){
            return Collections.emptyMap();
        }
        if(alertFields == null || alertFields.isEmpty()){
            return Collections.emptyMap();
        }
        resourceIds = FilterUtil.filterResources(resourceIds);
        Map<AlertsField, Integer> retVal = new HashMap<AlertsField, Integer>();
        if(alertFields.contains(AlertsField.ACTIVE)){
            Integer count = alertDao.getCountsForActiveAlerts(resourceIds);
            retVal.put(AlertsField.ACTIVE, count);
        }
        if(alertFields.contains(AlertsField.SUSPENDED)){
            Integer count = alertDao.getCountsForSuspendedAlerts(resourceIds);
            retVal.put(AlertsField.SUSPENDED, count);
        }

        return retVal;
    }

    /**
     * Checks access once on the given resourceId, not on each alert's own resource. It fills in
     * missing ids on the caller's objects and writes all rows in one batch. The returned ids
     * follow input order, and a null element throws at getId.
     */
    @Override
    @Transactional(readOnly = false, propagation = Propagation.REQUIRED)
    public List<XDBDocumentID> insert(int resourceId, List<AlertData> datas) {
        if(datas == null || datas.size() == 0){
            return Collections.emptyList();
        }
        FilterUtil.assertAccessGranted(resourceId, "cannot insert alerts");
        List<XDBDocumentID> resultList = new ArrayList<XDBDocumentID>(datas.size());
        List<AlertDataSqlImpl> alerts = new ArrayList<AlertDataSqlImpl>(datas.size());
        for(AlertData alertData : datas){
            XDBDocumentID id = alertData.getId();
            if(id == null){
                id = PersistenceService.createXDBDocumentID(ObjectType.ALERT, UUID.randomUUID().toString());
                alertData.setId(id);
            }
            resultList.add(id);
            alerts.add(new AlertDataSqlImpl(alertData));
        }
        alertDao.batchInsert(alerts);
        return resultList;
    }

    /**
     * The resource id is not used; the lookup is fetchById(alertId) with its access check.
     */
    @Override
    @Transactional(readOnly = true)
    public AlertData getAlertByResource(int resourceId, XDBDocumentID alertId) {
        return this.fetchById(alertId);
    }

    /**
     * Builds an ALERT document id from the UUID. When a resource id is given, it sets a lib path
     * from the resource library name, and when a start date is also given it appends "/" and the
     * time-stamp library. A null uuid throws at toString.
     */
    @Override
    public XDBDocumentID generateIdForAlert(UUID uuid, Integer resourceId, Long startDateUTC) {
        XDBDocumentID xdbDocumentID = new XDBDocumentID(ObjectType.ALERT, uuid.toString(), null);
        if (resourceId != null) {
            String sb = AlertLibraryHelper.getResourceLibName(resourceId);
            if (startDateUTC != null) {
                sb = sb + "/" + AlertLibraryHelper.getTimeStampLib(startDateUTC);
            }
            xdbDocumentID.setLibPath(sb);
        }
        return xdbDocumentID;
    }

    /**
     * Deletes in batches of 1000 until a batch removes fewer than that, summing the counts. For
     * 2500 rows the calls return 1000, 1000 and 500, for a total of 2500. An exact multiple such
     * as 2000 needs a last call that returns 0 to stop the loop.
     */
    @Override
    public int truncateCanceledAlertsWithRootCauses(long cancelTime) {
        int totalCount = 0;
        int count = 0;
        int batchSize = 1000;
        do {
            count = batchTruncateCanceledAlertsWithRootCauses(cancelTime, batchSize);
            totalCount += count;
        } while (count >= batchSize);
        return totalCount;
    }    

    /**
     * Annotated to run each batch in a new transaction of its own; the DAO receives both the
     * cutoff time and the batch limit.
     */
    @Transactional(readOnly = false, propagation = Propagation.REQUIRES_NEW)
    public int batchTruncateCanceledAlertsWithRootCauses(long cancelTime, int batchSize) {
        return alertDao.truncateCanceledAlerts(cancelTime, batchSize);
    }

	/**
	 * Always throws; sorting by problem name is not offered by this service.
	 */
	@Override
	public AlertSearchResult queryAlertsSortByProblemName(AlertQuerySpec spec, Map<String, String> probNames) {
		throw new RuntimeException("Method not supported in AlertDataService");
	}


	/**
	 * Access is checked on the source resource only, before the DAO call that receives both
	 * resource ids.
	 */
	@Override
	@Transactional(readOnly = false, propagation = Propagation.REQUIRED)
	public void updateByResource(int sourceResourceId, int targetResourceId) {
		FilterUtil.assertAccessGranted(sourceResourceId, "cannot update alerts");
		alertDao.updateByResource(sourceResourceId, targetResourceId);
	}

	/**
	 * Checks access on the resource, then hands the merge cancellation to the DAO.
	 */
	@Override
	@Transactional(readOnly = false, propagation = Propagation.REQUIRED)
	public void cancelForMerge(int resourceId) {
        FilterUtil.assertAccessGranted(resourceId, "cannot cancelForMerge on resource " + resourceId);
		alertDao.cancelForMerge(resourceId);
	}

	/**
	 * Delegates entirely to the sharding client, fetched from Spring the first time it is needed;
	 * no local SQL or access check happens here.
	 */
	@Override
	public void copyAndUpdateResource(int sourceResourceId, int targetResourceId, String targetShard) {
		if (alertShardingClient == null) {
			alertShardingClient = SpringService.getBean(SpringService.Beans.DataService.ALERT_SHARDING_CLIENT, IAlertDataService.class);
		}
		alertShardingClient.copyAndUpdateResource(sourceResourceId, targetResourceId, targetShard);
	}

    /**
     * Always returns true. A null or empty id list does nothing; otherwise the ids and cancelTime
     * go to the DAO. The resourceId argument is not used, and no access check is made.
     */
    @Override
    @Transactional(readOnly = false, propagation = Propagation.REQUIRED)
    public boolean cancelAlerts(int resourceId, List<UUID> alertIds, long cancelTime) {
        if (alertIds == null || alertIds.isEmpty()) {
            return true;
        }
        alertDao.cancelAlerts(alertIds, cancelTime);
        return true;
    }

    /**
     * Runs the builder's resource-id query and maps each integer id to its UUID through the
     * resource cache. The UUID set is null, not empty, when no ids come back, and duplicate ids
     * collapse to one UUID.
     */
    @Override
    public ResourceIdSearchResult getAlertResourceIds(AlertQuerySpec spec) {
        if (spec == null) {
            return null;
        }
        AlertSqlQueryBuilder qb = new AlertSqlQueryBuilder(spec, alertDao.getConverter());
        List<Integer> resourceIds = alertDao.queryAlertResourceIds(qb.getAlertResourceIdsQuery(), qb.getVars());
        Set<UUID> resourceUUIDs = null;
        if (resourceIds != null && !resourceIds.isEmpty()) {
            resourceUUIDs = new HashSet<>();
            // The cast requires the bean to be the concrete ResourceDataCachingService, because
            // getResourceCache is read from that class.
            ResourceDataCachingService cachingService = (ResourceDataCachingService) getResourceDataCachingSrv();
            
            for(Integer resourceId : resourceIds){
                ResourceCache resCache = cachingService.getResourceCache(); 
                resourceUUIDs.add(resCache.getUUIDFromResourceIntId(resourceId, false));
            }
        }
        
        return new ResourceIdSearchResult(PlatformEnvironment.getShardInstanceName(), resourceUUIDs);
    }
    
    /**
     * Walks the alerts once and starts a new group whenever the date-range name differs from the
     * previous group's; the new group has count 1 and that alert's criticality. Neighbours with
     * the same name are merged by updateAlertGroup, so ranges A, A, B give two groups with counts
     * 2 and 1.
     */
    private List<AlertGroupData> constructAlertGroupData(List<AlertDataForGroupByTime> alerts, TimeHelper timeHelper) {
        List<AlertGroupData> alertGroups = new ArrayList<AlertGroupData>();
        
        AlertGroupData lastGroup = null;
        
        for(AlertDataForGroupByTime alert : alerts) {
            TimeHelper.DataRangeEnum dataRange = timeHelper.getDateRange(alert.getStart_time_utc());
            if(lastGroup != null && lastGroup.getGroupName().equals(dataRange.getName())) {
                updateAlertGroup(lastGroup, alert);
            } else {
                lastGroup = new AlertGroupData(dataRange.getName(), dataRange.getName(), 1, 
                        EventConstants.AlertCriticalityEnum.getAlertCriticalityByLevel(alert.getCriticality().shortValue()));
                alertGroups.add(lastGroup);
            }
        }
        
        return alertGroups;
    }

}
