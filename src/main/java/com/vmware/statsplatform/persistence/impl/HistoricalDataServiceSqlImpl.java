/*
 * Stores and reads versioned histories of resources through a SQL DAO: metadata versions, property
 * value periods, relationship periods and change logs. Write paths fill in default start and
 * creation times, upsert through the DAO, and then stamp the returned version id back onto the
 * caller's resource object. Most read paths first check the current user's access to the resource.
 * They then load the lifetime, versions, properties or relationships, either at one instant or
 * over a range. Historical view mode makes several reads use the injectable Clock as "now" and
 * caps range ends at that time. Bulk purges and large deserializations run in batches, each
 * through its own txnSupport.executeInTransaction call, while a daemon Timer started in the
 * constructor periodically runs an external index-rebuild script for indexes the DAO reports as
 * due.
 */
package com.vmware.statsplatform.persistence.impl;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.integrien.alive.common.util.Pair;
import com.vmware.statsplatform.persistence.ITransactionPropagationSupport;
import com.vmware.statsplatform.persistence.MiscUtils;
import com.vmware.statsplatform.persistence.XdbVersionDescription;
import com.vmware.statsplatform.persistence.exception.PermissionException;
import com.vmware.statsplatform.persistence.his.HisChangeLogDb;
import com.vmware.statsplatform.persistence.his.HisInsertResult;
import com.vmware.statsplatform.persistence.his.HisLifetimeDb;
import com.vmware.statsplatform.persistence.his.HisPropertiesResult;
import com.vmware.statsplatform.persistence.his.HisRelationshipDb;
import com.vmware.statsplatform.persistence.his.HisResourceData;
import com.vmware.statsplatform.persistence.his.HisResourcePropertyResult;
import com.vmware.statsplatform.persistence.his.HisResourceSyncState;
import com.vmware.statsplatform.persistence.his.HisSerializedResource;
import com.vmware.statsplatform.persistence.his.HisUpdateResult;
import com.vmware.statsplatform.persistence.his.HistResourceDataSqlImpl;
import com.vmware.statsplatform.persistence.his.IHisShardSupportDataService;
import com.vmware.statsplatform.persistence.his.IHistoricalDataService;
import com.vmware.statsplatform.persistence.his.IHistoricalDataServiceConfig;
import com.vmware.statsplatform.persistence.his.IHistoricalDataServiceQueryServiceSupport;
import com.vmware.statsplatform.persistence.his.IHistoricalDataSqlDao;
import com.vmware.statsplatform.persistence.his.SerializedResourcePropertyRow;
import com.vmware.statsplatform.persistence.his.SerializedResourceRelationshipRow;
import com.vmware.statsplatform.persistence.his.SerializedResourceRow;
import com.vmware.statsplatform.persistence.resource.IResourceDataCachingService;
import com.vmware.statsplatform.persistence.resource.RelationResourceId;
import com.vmware.statsplatform.persistence.resource.ResourceKey;
import com.vmware.statsplatform.persistence.resource.ResourceProperty;
import com.vmware.statsplatform.persistence.resource.ResourcePropertyType;
import com.vmware.statsplatform.persistence.util.TimeUtils;
import com.vmware.statsplatform.persistence.util.UserSessionUtils;
import com.vmware.vcops.platform.common.ObjectType;
import com.vmware.vcops.platform.common.XDBDocumentID;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.NotImplementedException;
import org.apache.commons.lang.SystemUtils;
import org.apache.commons.lang.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.transaction.annotation.Transactional;

public class HistoricalDataServiceSqlImpl implements IHistoricalDataService, IHistoricalDataServiceQueryServiceSupport, IHisShardSupportDataService, IHistoricalDataServiceConfig {
   private static final Logger logger = LoggerFactory.getLogger(HistoricalDataServiceSqlImpl.class);
   private final IHistoricalDataSqlDao hstSqlDao;
   private IResourceDataCachingService resourceCache;
   private final ITransactionPropagationSupport txnSupport;
   /**
    * Consulted first by insertResource and insertOrUpdateResource. When isFiltered reports true
    * for a resource, those methods write nothing and return null, so callers of either must accept
    * a null result.
    */
   private final HisDiffReducer hisDiffReducer;
   /**
    * Private and only ever set to true, by enableHistoricalViewMode. Nothing in this class sets it
    * back. While it is true, reads take "now" from clock, range ends are capped by
    * adjustEndTimeForHVM, and relationship and property results are pruned at the clock time.
    */
   private boolean isInHistoricalViewMode = false;
   /**
    * Substituted when a caller passes a null begin time. Range queries then start at epoch
    * millisecond 0.
    */
   private static long BEG_OF_TIME_MILLIS = 0L;
   /**
    * Upper bound substituted for a null end time. It also caps the purge cutoff in
    * deleteHistoricalVersions and is written as the end millis of open-ended relationship periods
    * in updateHisRelationship.
    */
   private static long END_OF_TIME_MILLIS = 9999999999999L;
   /**
    * Shared immutable empty lists. deserializeResource assigns them to blank one kind of row while
    * it writes batches of the other kind, so each upsert carries only the current batch.
    */
   private static List<SerializedResourcePropertyRow> EMPTY_SERIALIZED_RESOURCE_PROPERTY_ROWS = Collections.<SerializedResourcePropertyRow>emptyList();
   private static List<SerializedResourceRelationshipRow> EMPTY_SERIALIZED_RESOURCE_RELATIONSHIP_ROWS = Collections.<SerializedResourceRelationshipRow>emptyList();
   /**
    * Maximum number of resource ids sent in one property query by the two
    * retrieveHistoricalResourceProperties helpers. For example, 450 existing ids at the default of
    * 200 give three queries of 200, 200 and 50 ids.
    */
   private int propertyQueryBatchSize = 200;
   /**
    * Row limit passed to each purge delete call. deleteHistoricalVersions keeps calling for the
    * same resource batch while a call deletes exactly this many rows.
    */
   private int purgeRowBatchSize = 100000;
   /**
    * Number of resource UUIDs handed to each purge delete call.
    */
   private int purgeResourceBatchSize = 1000;
   /**
    * Threshold and chunk size for deserializeResource. Payloads with fewer rows than this in both
    * row lists are written in one transaction; anything larger is split into chunks of this size.
    */
   private int serializedRowBatchSize = 10000;
   private DatabaseMaintenanceManager databaseMaintenanceManager;
   /**
    * Default time source, which delegates to TimeUtils.getDateNow. setClock replaces it, and every
    * place here that asks clock for "now" then sees the replacement's time, while the spots that
    * call new Date(), System.currentTimeMillis() or TimeUtils directly do not.
    */
   private HistoricalDataServiceSqlImpl.Clock clock = new HistoricalDataServiceSqlImpl.Clock() {
      @Override
      public Date getDateNow() {
         return TimeUtils.getDateNow();
      }
   };

   /**
    * Swaps the time source used by every clock.getDateNow() call made after this point. A null
    * argument would make those calls throw NullPointerException.
    */
   public void setClock(HistoricalDataServiceSqlImpl.Clock clock) {
      this.clock = clock;
   }

    /**
     * Starts the maintenance timer immediately. The delay and interval are read from the fields
     * below, and Java runs field initializers before the constructor body whatever their textual
     * position, so the values seen are 180 and 10 minutes unless those initializers change.
     */
    public HistoricalDataServiceSqlImpl(IHistoricalDataSqlDao histDataSqlDao,
                                        IResourceDataCachingService resourceCache,
                                        ITransactionPropagationSupport txnSupport) {

        hstSqlDao = histDataSqlDao;
        this.resourceCache = resourceCache;
        this.txnSupport = txnSupport;
        // The diff reducer comes from HisDiffReducer.getInstance() rather than from a constructor
        // argument.
        this.hisDiffReducer = HisDiffReducer.getInstance();
        logger.info("Start DatabaseMaintenanceManager");
        this.databaseMaintenanceManager = new DatabaseMaintenanceManager(
             histDataSqlDao,
             TimeUnit.MINUTES.toMillis(dbMaintenanceStartDelayMinutes),
             TimeUnit.MINUTES.toMillis(dbMaintenanceIntervalMinutes));
      }

    /**
     * Converted in the constructor with TimeUnit.MINUTES.toMillis. For example, 180 minutes
     * becomes 10,800,000 ms before the first rebuild, and 10 minutes becomes 600,000 ms between
     * the end of one run and the start of the next.
     */
    private long dbMaintenanceStartDelayMinutes = 180;
    private long dbMaintenanceIntervalMinutes = 10;

    /**
     * Both setters only change the fields. The timer has already been scheduled by the constructor
     * with the values it read then, so a change made after construction does not reach it.
     */
    public void setMaintenanceStartDelayMinutes(long maintenanceStartDelayMinutes) {
        dbMaintenanceStartDelayMinutes = maintenanceStartDelayMinutes;
    }
    public void setMaintenanceIntervalMinutes (long maintenanceIntewrvalMinutes) {
        dbMaintenanceIntervalMinutes = maintenanceIntewrvalMinutes;
    }

    /**
     * Loads the current version together with its relation ids. The access check, the
     * historical-view handling and the lifetime check are all done in
     * doRetrieveHistoricalResource.
     */
    @Override
    @Transactional("histTxnManager")
    public HisResourceData retrieveHistoricalResource(String resourceId) {

        // get the historical data
        return doRetrieveHistoricalResource(resourceId, true);
    }

    /**
     * Returns null when the user has no access, when the id has no lifetime row, or when no
     * version is found. In historical view mode it returns the resource at clock time straight
     * away, skipping both the lifetime check here and the relation-id replacement below.
     * UUID.fromString throws IllegalArgumentException for a malformed id that passed the access
     * check.
     */
    private HisResourceData doRetrieveHistoricalResource(String resourceId, Boolean withRelationships) {

        logger.debug("retrieveHistoricalResource: id {}", resourceId);

        //Check permissions of the user to access resource
        if (!UserSessionUtils.checkIfCurrentUserHasAccessToResourceByUUID(resourceId)) {
            return null;
        }

        UUID resourceUuid = UUID.fromString(resourceId);

        if (isInHistoricalViewMode) {
            Date now = clock.getDateNow();
            logger.debug("isInHistoricalViewMode override. Retrieving resource {} @ {}", resourceId, TimeUtils.dateToIsoString(now));
            return retrieveHistoricalResourceAtTime(resourceId, now);
        }
        HisLifetimeDb lifetime = hstSqlDao.getHistoricalResourceLifetime(resourceUuid);

        if (lifetime == null) {
            return null;
        }
        // A null time becomes clock now inside retrieveHistoricalResourceAtTime. That method
        // repeats the access check and loads the lifetime a second time.
        HisResourceData data = retrieveHistoricalResourceAtTime(resourceId, null);

        // A null Boolean is mapped to false here. Without this, the unboxing in the next condition
        // would throw NullPointerException.
        withRelationships = withRelationships == null ? false : withRelationships;
        if (data != null &&  withRelationships) {

            // Replaces the relation ids that doRetrieveHistoricalResourceAtTime computed for the
            // query instant. The new ones come from a separate DAO lookup taken at the version's
            // own start date.
            data.setRelationResourceIds(retrieveHistoricalRelationResourceIdsAtTime(resourceUuid, data.getStartDate()));
        }
        return data;
    }
    /**
     * Both changelog batch operations throw NotImplementedException on every call.
     */
    @Override
    public List<HisChangeLogDb> retrieveHisChangelogBatch(String resourceId, long firstGenerationId, long lastGenerationId) {
        throw new NotImplementedException("This method is only available in the xDB impl");
    }

    @Override
    public Long writeHisChangelogBatch(List<HisChangeLogDb> changelogs) {
        throw new NotImplementedException("This method is only available in the xDB impl");
    }

    /**
     * Writes only when the resource already has history. Otherwise it returns a failed
     * HisUpdateResult carrying a message, and nothing is written.
     */
    @Override
    @Transactional("histTxnManager")
    public HisUpdateResult updateResource(HisResourceData resource) {
        logger.debug("updateResource: {}", resource.getId());
        logger.debug("updateResource: resource_id {}, start_time {}", resource.getId().getUUID(),resource.getStartDate());

        boolean resourceExists = hstSqlDao.getHistoricalResourceExists(UUID.fromString(resource.getId().getUUID()));

        HisUpdateResult result;
        if (resourceExists) {
            // note : this includes within it the diff filtering and diff reducing
            result = insertOrUpdateResource(resource);
        } else {
            result = new HisUpdateResult("Could not find an existing version of document '" + resource.getId() + "'");
        }
        return result;
    }

    /**
     * Clears the migration source on the caller's object first, then follows the same
     * existence-checked path as updateResource.
     */
    @Override
    @Transactional("histTxnManager")
    @Deprecated
    public HisUpdateResult updateResourceForMigration(HisResourceData resource) {
        logger.debug("updateResourceForMigration: resource_id {}, start_time {}", resource.getId().getUUID(),
                resource.getStartDate());
        resource.setMigrationSource(null);
        return updateResource(resource);
    }

    /**
     * Returns null when the diff reducer filters the resource. Otherwise the order of steps
     * matters: fill in defaults, read the current version, upsert, rewrite the caller's id with
     * the new version id, then load the change logs at the new start time. The result pairs the
     * previous id, or null when no version was visible, with the new one.
     */
    @Override
    @Transactional("histTxnManager")
    public HisUpdateResult insertOrUpdateResource(HisResourceData resource) {
        logger.debug("insertOrUpdateResource: {}", resource.getId());
        logger.debug("insertOrUpdateResource: resource_id {}, start_time {}", resource.getId().getUUID(),resource.getStartDate());
        if (hisDiffReducer.isFiltered(resource))
            return null;


        // Uses TimeUtils directly rather than clock, so a replaced clock does not affect the
        // default start date here.
        if (resource.getStartDate() == null) {
            resource.setStartDate(TimeUtils.getDateNow());
        }

        // A creation time of 0 counts as unset and is taken from the start date. For example, a
        // start date of 1,500 ms gives a creation time of 1,500.
        if (resource.getCreationTime() == 0) {
            resource.setCreationTime(resource.getStartDate().getTime());
        }

        //Get current resource before
        HisResourceData currResource = retrieveHistoricalResource(resource.getId().getUUID());

        HistResourceDataSqlImpl resourceSql = new HistResourceDataSqlImpl(resource);

        HistResourceDataSqlImpl insResult = hstSqlDao.upsertHistoricalResource(resourceSql);
        String versionId = insResult.getResource_version_id();

        // The caller's resource is mutated in place, so after this call it carries the id and
        // version id of the stored version.
        XDBDocumentID newId = new XDBDocumentID(resource.getId(), versionId);
        resource.setId(newId);
        resource.setVersionId(versionId);

        // Loads the change logs recorded at the new version's start time. They are attached to the
        // returned result.
        List<HisChangeLogDb> changeLogs = hstSqlDao.getChangeLogAtTime(UUID.fromString(resource.getId().getUUID()),
                resource.getStartDate() == null ? System.currentTimeMillis() : resource.getStartDate().getTime());

        HisUpdateResult result = null;
        if (currResource != null) {
            result = new HisUpdateResult(currResource.getId(), insResult.toHisResourceData().getId(), changeLogs);
        } else {
            result = new HisUpdateResult(null, insResult.toHisResourceData().getId(), changeLogs);
        }


        if (result.isSucceeded()) {
            logger.debug("insertOrUpdateResource: resource '{}' persisted as '{}'", resource.getId(),
                    result.getUpdatedDocumentID());
        }
        return result;
    }

    /**
     * Same write as insertOrUpdateResource. The adapter key is only logged.
     */
    @Override
    @Transactional("histTxnManager")
    public HisUpdateResult insertOrUpdatePropertyActionResource(HisResourceData resource, ResourceKey adapter) {
        logger.debug("insertOrUpdatePropertyActionResource: resource {}, adapter {}", resource, adapter);
        logger.debug("insertOrUpdatePropertyActionResource: resource_id {}, start_time {}", resource.getId().getUUID(), resource.getStartDate());
        return insertOrUpdateResource(resource);
    }

    /**
     * Expects the id's UUID field to hold three parts joined by "--": resource UUID,
     * property-instance UUID and change time in millis. For example, "r--p--1500" selects resource
     * r, property p and time 1500. Fewer parts throw ArrayIndexOutOfBoundsException, a non-numeric
     * time throws NumberFormatException, and Validate rejects unparsable UUIDs or a zero time with
     * IllegalArgumentException. All of this happens before the access check, and only the first
     * matching log is returned.
     */
    @Override
    @Transactional("histTxnManager")
    public HisChangeLogDb retrieveHisChangelog(XDBDocumentID id) {
        logger.debug("retrieveHisChangelog: docId {}", id);
        String[] changeLogKey = id.getUUID().split("--");

        UUID resourceUuid = MiscUtils.convertStringToUuid(changeLogKey[0]);
        Validate.notNull(resourceUuid);

        UUID propertyInstanceUuid = MiscUtils.convertStringToUuid(changeLogKey[1]);
        Validate.notNull(propertyInstanceUuid);

        long changeTime = Long.valueOf(changeLogKey[2]);
        Validate.isTrue(changeTime != 0L);

        //Check permissions of the user to access resource
        if (!UserSessionUtils.checkIfCurrentUserHasAccessToResourceByUUID(resourceUuid.toString())) {
            return null;
        }

        List<HisChangeLogDb> changeLogs = hstSqlDao.getChangeLogByKey(resourceUuid, propertyInstanceUuid, changeTime);

        if (changeLogs.isEmpty()) {
            return null;
        }

        return changeLogs.get(0);
    }

    /**
     * Returns null when the user lacks access or the resource has no history, and an empty list
     * when the resource exists but nothing falls in the range. Null bounds widen to
     * BEG_OF_TIME_MILLIS and END_OF_TIME_MILLIS.
     */
    @Override
    @Transactional("histTxnManager")
    public List<HisChangeLogDb> retrieveHisChangelogs(String id, Date startDate, Date endDate) {
        logger.debug("retrieveHisChangelogs: id {}, start date {}, end date {}", id, startDate, endDate);
        //Check permissions of the user to access resource
        if (!UserSessionUtils.checkIfCurrentUserHasAccessToResourceByUUID(id)) {
            return null;
        }

        // Only the end is adjusted. In historical view mode it cannot pass clock now, while the
        // start is used as given.
        Date endDateAdj = adjustEndTimeForHVM(endDate);

        List<HisChangeLogDb> changeLogs = hstSqlDao.getChangeLogTimeRange(UUID.fromString(id),
                startDate == null ? BEG_OF_TIME_MILLIS : startDate.getTime(),
                endDateAdj == null ? END_OF_TIME_MILLIS : endDateAdj.getTime());

        // An empty list is checked against resource existence to tell "no changes in range" (empty
        // list) apart from "unknown resource" (null).
        if (changeLogs.isEmpty()) {
            if (hstSqlDao.getHistoricalResourceExists(UUID.fromString(id))) {
                return changeLogs;
            } else {
                return null;
            }

        }

        return changeLogs;
    }

    /**
     * Returns the DAO's id collection as it comes, with no per-user filtering in this method.
     */
    @Override
    @Transactional("histTxnManager")
    public Collection<XDBDocumentID> retrieveAllResourceDocumentIDs() {
        return hstSqlDao.getAllHistoricalResourceIds();
    }

    /**
     * A null time resolves to clock now before the lookup, and the access check runs first and
     * returns null on failure. A malformed id that passes the check makes UUID.fromString throw.
     */
    @Override
    @Transactional("histTxnManager")
    public HisResourceData retrieveHistoricalResourceAtTime(String resourceId, Date atTime) {
        logger.debug("retrieveHistoricalResourceAtTime: id {}, at Time {}", resourceId, atTime);
        //Check permissions of the user to access resource
        if (!UserSessionUtils.checkIfCurrentUserHasAccessToResourceByUUID(resourceId)) {
            return null;
        }

        if (atTime == null) {
            atTime = clock.getDateNow();
        }

        logger.debug("Retrieving resource {} @ {}", resourceId, TimeUtils.dateToIsoString(atTime));

        return doRetrieveHistoricalResourceAtTime(UUID.fromString(resourceId), atTime, true);
    }

    /**
     * Returns an empty list when access is denied or the range misses the lifetime. It returns
     * null for an unparsable id, for an id without a lifetime, or when the DAO finds no versions
     * in the range. Each version gets the properties valid at its own period start and the
     * relation ids whose periods overlap that version's span, and every version then receives the
     * shared lifetime.
     */
    @Override
    @Transactional("histTxnManager")
    public Collection<HisResourceData> retrieveHistoricalResources(String resourceId, Date begTime, Date endTime) {
        logger.debug("retrieveHistoricalResources: id {}, begin time {}, end time {}", resourceId, begTime, endTime);

        //Check permissions of the user to access resource
        if (!UserSessionUtils.checkIfCurrentUserHasAccessToResourceByUUID(resourceId)) {
            return Collections.emptyList();
        }

        UUID resourceUuid = MiscUtils.convertStringToUuid(resourceId);
        if (resourceUuid == null) {
            return null;
        }

        HisLifetimeDb lifetime = hstSqlDao.getHistoricalResourceLifetime(resourceUuid);
        if (lifetime == null) {
            return null;
        }

        if (begTime == null) {
            begTime = new Date(BEG_OF_TIME_MILLIS);
        }

        if (endTime == null) {
            endTime = new Date(END_OF_TIME_MILLIS);
        }

        Date endTimeAdj = adjustEndTimeForHVM(endTime);

        // Catches a range that starts after the resource was deleted or ends before it was
        // created. For example, with a lifetime created at 100 and deleted at 500, a begin of 600
        // or an end of 50 both give an empty list.
        if (lifetime.getDeletionTime() != null && lifetime.getDeletionTime().before(begTime)) {
            return Collections.emptyList();
        }

        if (endTime.before(lifetime.getCreationTime())) {
            return Collections.emptyList();
        }

        Collection<HisResourceData> result = new ArrayList<HisResourceData>();
        // Versions are fetched up to the unadjusted endTime, while relationships below use
        // endTimeAdj, so only the relationship query is capped by historical view mode.
        Collection<HistResourceDataSqlImpl> resourceRows = hstSqlDao.getHistoricalResources(resourceUuid,
                begTime.getTime(), endTime.getTime());
        if (resourceRows == null || resourceRows.isEmpty()) {
            return null;
        } else {
            List<HistoricalDataSqlDao.RelationshipRow> relationshipRows =
                    hstSqlDao.getHistoricalRelationships(resourceUuid, begTime.getTime(), endTimeAdj.getTime());
            boolean relationshipsFound = relationshipRows != null && !relationshipRows.isEmpty();
            // The relationship rows are loaded once for the whole range and then filtered per
            // version, instead of being queried per version.
            for (HistResourceDataSqlImpl resourceData : resourceRows) {
                List<ResourceProperty> rsrcPropList = hstSqlDao.getHistoricalResourcePropertiesAtTime(resourceUuid,
                        resourceData.getPeriod_start_time());

                resourceData.setResourceProperties(rsrcPropList);
                HisResourceData resource = resourceData.toHisResourceData();
                if (relationshipsFound) {
                    List<RelationResourceId> relnResourceIds = new ArrayList<RelationResourceId>();
                    // Keeps a relationship row for this version when the row's period overlaps the
                    // version's span. For example, a relationship period of 100–300 overlaps a
                    // version spanning 200–400, so that relation id is attached.
                    for (HistoricalDataSqlDao.RelationshipRow relnRow : relationshipRows) {
                        // if resource is an active version - relationship periods that
                        // overlap should be added
                        if (TimeUtils.doDatesRangesOverlap(
                                TimeUtils.dateFromIsoString(relnRow.getPeriod().getStartTime()),
                                TimeUtils.dateFromIsoString(relnRow.getPeriod().getEndTime()),
                                resource.getStartDate(), resource.getEndDate())) {
                            relnResourceIds.add(relnRow.getRelationResourceId());
                        }
                    }
                    resource.setRelationResourceIds(relnResourceIds);
                }

                result.add(resource);
            }

            // Every returned version carries the same lifetime object loaded at the start.
            if (result != null) {
                for(HisResourceData resource : result){
                    resource.setLifetime(lifetime);
                }
            }
            return result;
        }
    }

    /**
     * Returns null when access is denied or the id is not a UUID. The error is logged only for a
     * non-null id, so a null id returns quietly, and the access check runs before the UUID is
     * parsed.
     */
    @Override
    @Transactional("histTxnManager")
    public HisLifetimeDb retrieveHistoricalResourceLifetime(String resourceId) {
        logger.debug("retrieveHistoricalResourceLifetime: resourceId {}", resourceId);

        //Check permissions of the user to access resource
        if (!UserSessionUtils.checkIfCurrentUserHasAccessToResourceByUUID(resourceId)) {
            return null;
        }

        UUID resourceUuid = MiscUtils.convertStringToUuid(resourceId);
        if (resourceUuid == null) {
            if (resourceId != null) {
                logger.error("Input resourceId '{}' is not a valid UUID.", resourceId);
            }
            return null;
        }
        return hstSqlDao.getHistoricalResourceLifetime(resourceUuid);
    }

    /**
     * Returns every stored relationship period, whatever its time. The resource key for the result
     * is taken at clock now by the shared converter.
     */
    @Override
    @Transactional("histTxnManager")
    public HisRelationshipDb retrieveHistoricalResourceRelationships(String resourceId) {
        logger.debug("retrieveHistoricalResourceRelationships: id {}", resourceId);

        //Check permissions of the user to access resource
        if (!UserSessionUtils.checkIfCurrentUserHasAccessToResourceByUUID(resourceId)) {
            return null;
        }

        UUID resourceUuid = UUID.fromString(resourceId);

        List<HistoricalDataSqlDao.RelationshipRow> relationshipRows = hstSqlDao.getHistoricalRelationshipsAll(resourceUuid);
        return convertRelationshipRowsToHisRelationshipDb(resourceId, relationshipRows, null);
    }

    /**
     * A null time falls back to new Date(), which is real time and not clock time. The resource
     * key lookup in the converter is done at this same instant.
     */
    private HisRelationshipDb retrieveHistoricalResourceRelationshipsAtTime(String resourceId, Date atTime) {
        logger.debug("retrieveHistoricalResourceRelationshipsAtTime: id {}", resourceId);

        //Check permissions of the user to access resource
        if (!UserSessionUtils.checkIfCurrentUserHasAccessToResourceByUUID(resourceId)) {
            return null;
        }

        UUID resourceUuid = UUID.fromString(resourceId);
        if (atTime == null) {
            atTime = new Date();
        }
        List<HistoricalDataSqlDao.RelationshipRow> relationshipRows = hstSqlDao.getHistoricalRelationshipsAtTime(resourceUuid, atTime.getTime());
        return convertRelationshipRowsToHisRelationshipDb(resourceId, relationshipRows, atTime);
    }

    /**
     * Returns null when no resource key exists at atTime or, as a fallback, at clock now. That
     * fallback lets a relationship document still be built when the key query at the requested
     * time finds nothing. In historical view mode the grouped periods are then pruned at clock
     * now.
     */
    private HisRelationshipDb convertRelationshipRowsToHisRelationshipDb(String resourceId,
                                                                         List<HistoricalDataSqlDao.RelationshipRow> relationshipRows,
                                                                         Date atTime) {
        if (atTime == null) {
            atTime = clock.getDateNow();
        }
        ResourceKey resourceKey = hstSqlDao.getHistoricalResourceKeyAtTime(UUID.fromString(resourceId), atTime.getTime());
        if (resourceKey == null) {
            resourceKey = hstSqlDao.getHistoricalResourceKeyAtTime(UUID.fromString(resourceId), clock.getDateNow().getTime());
            if (resourceKey == null) {
                return null;
            }
        }
        XDBDocumentID docId = createHstRelationshipId(resourceId);
        List<HisRelationshipDb.Relationship> relationships = convertRelationshipRowsToListofRelationships(relationshipRows);
        HisRelationshipDb data = new HisRelationshipDb(docId, resourceKey, relationships);
        if (isInHistoricalViewMode && data != null) {
            pruneHistoricalRelationshipResult(clock.getDateNow(), data);
        }
        return data;
    }

    /**
     * Groups rows by RelationResourceId equality into one Relationship per related resource,
     * keeping the periods in row order. For example, rows (A,p1), (B,p2), (A,p3) give A:[p1,p3]
     * and B:[p2]. Because a HashMap is used, the order of the relationships is not defined.
     */
    private List<HisRelationshipDb.Relationship> convertRelationshipRowsToListofRelationships(
            List<HistoricalDataSqlDao.RelationshipRow> relationshipRows) {
        Map<RelationResourceId, List<HisRelationshipDb.Period>> relationshipEntries = new HashMap<RelationResourceId, List<HisRelationshipDb.Period>>();
        for (HistoricalDataSqlDao.RelationshipRow row : relationshipRows) {
            if (!relationshipEntries.containsKey(row.getRelationResourceId())) {
                relationshipEntries.put(row.getRelationResourceId(), new ArrayList<HisRelationshipDb.Period>());
            }
            relationshipEntries.get(row.getRelationResourceId()).add(row.getPeriod());
        }

        List<HisRelationshipDb.Relationship> relationships = new ArrayList<HisRelationshipDb.Relationship>(relationshipEntries.size());
        for (RelationResourceId relId : relationshipEntries.keySet()) {
            relationships.add(new HisRelationshipDb.Relationship(relId, relationshipEntries.get(relId)));
        }
        return relationships;
    }

    /**
     * Finds every parent resource whose relationships point at relatedResourceId, narrowed by
     * adapterKind and resourceKind in the DAO query. It returns null for a null id or denied
     * access. Rows are grouped per parent and then per related resource. Parent keys are looked up
     * at real system time, and the result holds one HisRelationshipDb per parent that has a key,
     * pruned at clock now in historical view mode.
     */
    @Override
    @Transactional("histTxnManager")
    public List<HisRelationshipDb> retrieveHistoricalResourcesContainingRelationship(String relatedResourceId,
                                                                                     String adapterKind, String resourceKind) {
        logger.debug("retrieveHistoricalResourcesContainingRelationship: id {} adapterKind {} resourceKind {}", relatedResourceId, adapterKind, resourceKind);
        if (relatedResourceId == null) {
            return null;
        }

        //Check permissions of the user to access resource(inquiries are for relatedResourceId)
        if (!UserSessionUtils.checkIfCurrentUserHasAccessToResourceByUUID(relatedResourceId)) {
            return null;
        }

        // Stays null outside historical view mode, where pruning is never called. The key lookup
        // below uses now, which comes from the system time even when historical view mode is on.
        Date pruneDate = isInHistoricalViewMode ? clock.getDateNow() : null;
        Date now = new Date(System.currentTimeMillis());

        List<HisRelationshipDb> data = new ArrayList<HisRelationshipDb>();
        UUID relatedResourceUuid = UUID.fromString(relatedResourceId);
        List<HistoricalDataSqlDao.RelationshipRow> relationshipRows = hstSqlDao.getHistoricalRelationshipsContainingRelationships(relatedResourceUuid, adapterKind, resourceKind);
        Map<UUID, Map<RelationResourceId, List<HisRelationshipDb.Period>>> relationshipEntries
                = new HashMap<UUID, Map<RelationResourceId, List<HisRelationshipDb.Period>>>();
        for (HistoricalDataSqlDao.RelationshipRow row : relationshipRows) {
            if (!relationshipEntries.containsKey(row.getParentResourceId())) {
                relationshipEntries.put(row.getParentResourceId(), new HashMap<RelationResourceId, List<HisRelationshipDb.Period>>());
            }
            if (!relationshipEntries.get(row.getParentResourceId()).containsKey(row.getRelationResourceId())) {
                relationshipEntries.get(row.getParentResourceId())
                        .put(row.getRelationResourceId(), new ArrayList<HisRelationshipDb.Period>());
            }
            relationshipEntries.get(row.getParentResourceId()).get(row.getRelationResourceId()).add(row.getPeriod());

            List<HisRelationshipDb.Relationship> relationships =
                    new ArrayList<HisRelationshipDb.Relationship>(relationshipEntries.get(row.getParentResourceId()).size());
            for (RelationResourceId relId : relationshipEntries.get(row.getParentResourceId()).keySet()) {
                relationships.add(new HisRelationshipDb.Relationship(relId, relationshipEntries.get(row.getParentResourceId()).get(relId)));
            }
        }
        Map<UUID, ResourceKey> parentResourceKeys =
                hstSqlDao.getHistoricalResourceKeysAtTime(relationshipEntries.keySet(), now.getTime());
        // Iterates the parents that the DAO returned keys for, so a parent with no key at that
        // time is left out of the result.
        for (UUID parentResourceUuid : parentResourceKeys.keySet()) {
            List<HisRelationshipDb.Relationship> relationships =
                    new ArrayList<HisRelationshipDb.Relationship>(relationshipEntries.get(parentResourceUuid).size());
            for (RelationResourceId relId : relationshipEntries.get(parentResourceUuid).keySet()) {
                relationships.add(new HisRelationshipDb.Relationship(relId, relationshipEntries.get(parentResourceUuid).get(relId)));
            }
            HisRelationshipDb resData = new HisRelationshipDb(createHstRelationshipId(parentResourceUuid.toString()),
                    parentResourceKeys.get(parentResourceUuid), relationships);
            if (isInHistoricalViewMode && resData != null) {
                pruneHistoricalRelationshipResult(pruneDate, resData);
            }
            data.add(resData);
        }
        return data;
    }

    /**
     * Maps metricKeys to the static-property filter and attributeKeys to the template-property
     * filter, treating null as an empty set. It returns null for a null id, denied access or no
     * resource key at real system time. The access check runs only when the id parses as a UUID.
     */
    @Override
    @Transactional("histTxnManager")
    public HisPropertiesResult retrieveHistoricalResourceProperties(String resourceId, Collection<String> metricKeys,
                                                                    Collection<String> attributeKeys, Date begTime,
                                                                    Date endTime) {
        logger.debug(
                "retrieveHistoricalResourceProperties: id: {}, static property names: {}, template property names: {}, begin time: {}, end time: {}",
                resourceId, begTime, endTime);
        if (resourceId == null) {
            return null;
        }
        UUID resourceUuid = MiscUtils.convertStringToUuid(resourceId);
        if (resourceUuid != null) {

            //Check permissions of the user to access resource
            if (!UserSessionUtils.checkIfCurrentUserHasAccessToResourceByUUID(resourceId)) {
                return null;
            }
        }

        if (begTime == null) {
            begTime = new Date(BEG_OF_TIME_MILLIS);
        }

        if (endTime == null) {
            endTime = new Date(END_OF_TIME_MILLIS);
        }

        Date endTimeAdj = adjustEndTimeForHVM(endTime);

        Set<String> staticPropertyKeys = (metricKeys == null) ? Collections.<String>emptySet() : new HashSet<String>(
                metricKeys);
        Set<String> templatePropertyKeys = (attributeKeys == null) ? Collections.<String>emptySet() : new HashSet<String>(
                attributeKeys);
        // retrieve current resource key
        ResourceKey resourceKey = hstSqlDao.getHistoricalResourceKeyAtTime(resourceUuid, System.currentTimeMillis());
        // find out if the resourceid is current
        if (resourceKey == null) {
            return null;
        } else {
            // Property names are compared without case. For example, rows named "cpu" then "CPU"
            // share one list stored under "cpu", because the key first inserted is the one kept.
            Map<String, List<HisPropertiesResult.PropertyPeriod>> properties =
                    new TreeMap<String, List<HisPropertiesResult.PropertyPeriod>>(String.CASE_INSENSITIVE_ORDER);
            List<HistoricalDataSqlDao.IdentifiedPropertyRow<UUID>> propertyRows = hstSqlDao.getHistoricalResourceProperties(resourceUuid,
                    staticPropertyKeys, templatePropertyKeys,
                    begTime.getTime(), endTimeAdj.getTime());
            // Periods are appended in the order the DAO returns rows, and pruning treats the last
            // appended period as the latest one.
            for (HistoricalDataSqlDao.IdentifiedPropertyRow<UUID> propertyRow : propertyRows) {
                if (!properties.containsKey(propertyRow.getPropertyName())) {
                    properties.put(propertyRow.getPropertyName(), new ArrayList<HisPropertiesResult.PropertyPeriod>());
                }
                HisPropertiesResult.PropertyPeriod propPeriod = new HisPropertiesResult.PropertyPeriod(propertyRow.getPropertyValue(),
                        propertyRow.getStartDate(), propertyRow.getEndDate());
                properties.get(propertyRow.getPropertyName()).add(propPeriod);
            }

            // Pruning uses endTimeAdj, which in historical view mode is the earlier of the
            // requested end and clock now.
            if (isInHistoricalViewMode) {
                pruneHistoricalPropertiesResult(endTimeAdj, properties);
            }
            return new HisPropertiesResult(resourceKey, properties);
        }
    }

    /**
     * Duplicate candidate ids collapse into one UUID set. The filter clause is passed to the DAO
     * unchanged and evaluated at clock now.
     */
    @Override
    @Transactional("histTxnManager")
    public List<XDBDocumentID> retrieveResourceDocumentIDsUsingFilterQS(List<XDBDocumentID> candidateIds, String queryFilterClause) {
        Set<UUID> resourceUuids = new HashSet<UUID>();
        for (XDBDocumentID docId : candidateIds) {
            resourceUuids.add(UUID.fromString(docId.getUUID()));
        }
        long atTime = clock.getDateNow().getTime();
        return hstSqlDao.getHistoricalResourceIdUsingFilter(resourceUuids, queryFilterClause, atTime);
    }

    /**
     * Splits propertyInfo by query type. RESOURCE_ELEMENT goes to element names, RESOURCE_PROPERTY
     * to property names, and any other value, null included, to instance names. For example, {a:
     * RESOURCE_PROPERTY, b: RESOURCE_ELEMENT, c: other} gives names {a}, elements {b}, instances
     * {c}. A null or empty set of UUIDs or property map returns a new empty mutable list without a
     * query.
     */
    @Override
    @Transactional("histTxnManager")
    public List<HistoricalDataSqlDao.ResourcePropertyRow> retrieveHistoricalResourcePropertiesQS(Set<UUID> uuids,
                                                                                                 Map<String,PropertyQueryType> propertyInfo, long startTime, long endTime) {

        logger.debug(
                "retrieveHistoricalResourcePropertiesQS: id: {}, static property names: {}, template property names: {}, begin time: {}, end time: {}",
                uuids, startTime, endTime);
        if (uuids == null || uuids.isEmpty()) {
            return new ArrayList<HistoricalDataSqlDao.ResourcePropertyRow>();
        }

        if (propertyInfo == null || propertyInfo.isEmpty()) {
            return new ArrayList<HistoricalDataSqlDao.ResourcePropertyRow>();
        }

        Set<String> propertyNames = new HashSet<String>();
        Set<String> propertyInstanceNames = new HashSet<String>();
        Set<String> propertyElementNames = new HashSet<String>();
        for (Map.Entry<String, PropertyQueryType> property: propertyInfo.entrySet() ) {
            if (property.getValue()==PropertyQueryType.RESOURCE_ELEMENT) {
                propertyElementNames.add(property.getKey());
            } else if (property.getValue()==PropertyQueryType.RESOURCE_PROPERTY) {
                propertyNames.add(property.getKey());
            } else {
                propertyInstanceNames.add(property.getKey());
            }
        }

        // Only the end is capped by historical view mode. startTime reaches the DAO unchanged.
        Date endTimeAdjDate = adjustEndTimeForHVM(new Date(endTime));
        long endAdjMillis = endTimeAdjDate.getTime();

        List<HistoricalDataSqlDao.ResourcePropertyRow> propertyRows = hstSqlDao.getHistoricalResourcePropertiesQS(uuids,
                propertyNames, propertyInstanceNames, propertyElementNames,
                startTime, endAdjMillis);

        return propertyRows;

    }

    /**
     * Touches only the last period of each property. If that period ends after pruneDate its end
     * becomes null, marking it open. For example, an end of 2000 with a pruneDate of 1500 becomes
     * null. Earlier periods and a last period ending at or before pruneDate are left as they are.
     */
    private void pruneHistoricalPropertiesResult(Date pruneDate,
                                                 Map<String, List<HisPropertiesResult.PropertyPeriod>> properties) {
        // check if need to prune the ending date of the last period
        for (List<HisPropertiesResult.PropertyPeriod> periods : properties.values()) {
            if (periods.size() > 0) {
                HisPropertiesResult.PropertyPeriod lastPeriod = periods.get(periods.size() - 1);
                if (lastPeriod.getEndDate() != null && lastPeriod.getEndDate().after(pruneDate)) {
                    lastPeriod.setEndDate(null);
                }
            }
        }
    }

    /**
     * Walks each relationship's periods from the last one backwards. Periods starting after
     * pruneDate are removed, and the walk stops at the first period starting at or before
     * pruneDate, whose end is cleared when it lies after pruneDate or when the start equals
     * pruneDate. For example, [100–200], [300–500], [600–700] pruned at 400 become [100–200],
     * [300–open]. Relationships left with no periods are removed, so both lists must be mutable.
     */
    private void pruneHistoricalRelationshipResult(Date pruneDate, HisRelationshipDb data) {
        Iterator<HisRelationshipDb.Relationship> iter = data.getRelationships().iterator();
        while (iter.hasNext()) {
            HisRelationshipDb.Relationship relationship = iter.next();
            // periods are always ascending
            List<HisRelationshipDb.Period> periods = relationship.getPeriods();
            int index = periods.size();
            while (index > 0) {
                HisRelationshipDb.Period period = periods.get(index - 1);
                Date startDate = TimeUtils.dateFromIsoString(period.getStartTime());
                if (pruneDate.after(startDate)) {
                    // last period before pruneDate found test
                    if (period.getEndTime() != null
                            && pruneDate.before(TimeUtils.dateFromIsoString(period.getEndTime()))) {
                        // last period extending beyond prune date, need to
                        // remove end date
                        period.setEndTime(null);
                    }

                    break;
                } else if (!pruneDate.before(startDate)) {
                    // the relationship given a startDate that is at or after the
                    // prune date, reset the endDate
                    period.setEndTime(null);
                    break;
                } else {
                    // reduce the period size
                    --index;
                    periods.remove(index);
                }
            }
            // drop relationships left without periods
            if (periods.isEmpty()) {
                iter.remove();
            }
        }

    }

    /**
     * Returns null for null input or when the access filter returns null, and an empty immutable
     * map when no id is allowed. A null atTime becomes new Date(). Only ids the DAO reports as
     * existing at atTime become keys. Their properties are queried in chunks of
     * propertyQueryBatchSize and collected in HashSets, so entries that are equal by
     * HisResourcePropertyResult equality collapse.
     */
    private Map<UUID, Collection<HisResourcePropertyResult>> retrieveHistoricalResourcePropertiesByUuids(
            Collection<UUID> resourceIds, Date atTime) {
        logger.debug("retrieveHistoricalResourcePropertiesByUUIDs: resourceIds: {}, atTime: {}", resourceIds, atTime);
        if (resourceIds == null) {
            return null;
        }
        Collection<UUID> validResourceIds = UserSessionUtils.checkIfCurrentUserHasAccessToResourcesByUUIDs(resourceIds);
        if (validResourceIds == null) {
            return null;
        }
        if (atTime == null) {
            atTime = new Date();
        }

        if (!validResourceIds.isEmpty()) {
            long st = System.currentTimeMillis();
            List<UUID> uuids = new ArrayList<UUID>();
            Map<UUID, Collection<HisResourcePropertyResult>> results = new HashMap<UUID, Collection<HisResourcePropertyResult>>();
            List<HistoricalDataSqlDao.HistResourceExistsRow<UUID>> existingResources = hstSqlDao
                    .getHistoricalResourcesExistByUuid(validResourceIds, atTime.getTime());
            for (HistoricalDataSqlDao.HistResourceExistsRow<UUID> existingResource : existingResources) {
                if (existingResource.getExists()) {
                    // The null value marks an existing id. It is replaced by a set on the first
                    // property row for the id, or by an empty set in the final pass.
                    results.put(existingResource.getId(), null);
                    uuids.add(existingResource.getId());
                }
            }
            for (List<UUID> partition : Lists.partition(uuids, propertyQueryBatchSize)) {
                for (HistoricalDataSqlDao.IdentifiedPropertyRow<UUID> property : hstSqlDao
                        .getHistoricalResourcePropertiesAtTimeForUuids(partition, atTime.getTime())) {
                    // A row whose property name is null still creates the id's set but adds
                    // nothing to it, leaving an empty set.
                    if (results.get(property.getId()) == null) {
                        results.put(property.getId(), new HashSet<HisResourcePropertyResult>());
                    }
                    if (property.getPropertyName() != null) {
                        results.get(property.getId()).add(
                                new HisResourcePropertyResult(property.getPropertyName(), ResourcePropertyType
                                        .valueOf(property.getPropertyType()), property.getPropertyValue(), property
                                        .getStartDate()));
                    }
                }
            }
            // Existing ids without property rows end with an immutable empty set rather than null,
            // so callers can tell "exists, no properties" apart from "absent".
            for (Map.Entry<UUID, Collection<HisResourcePropertyResult>> entry : results.entrySet()) {
                if (entry.getValue() == null) {
                    entry.setValue(Collections.<HisResourcePropertyResult>emptySet());
                }
            }
            logger.debug("retrieveHistoricalResourcePropertiesByUUIDs [results.size={}][qtime={}]", results.size(),
                    System.currentTimeMillis() - st);
            return results;
        } else {
            return Collections.<UUID, Collection<HisResourcePropertyResult>>emptyMap();
        }
    }

    /**
     * Follows the same steps as retrieveHistoricalResourcePropertiesByUuids but is keyed by
     * internal integer ids. It uses the internal-id access filter, existence check and property
     * query, with the same null, empty and chunking rules.
     */
    private Map<Integer, Collection<HisResourcePropertyResult>> retrieveHistoricalResourcePropertiesByIntIDs(
            Collection<Integer> resourceInternalIds, Date atTime) {
        logger.debug("retrieveHistoricalResourcePropertiesByIntIDs: resourceInternalIds: {}, atTime: {}",
                resourceInternalIds, atTime);
        if (resourceInternalIds == null) {
            return null;
        }
        Collection<Integer> validInternalIds = UserSessionUtils
                .checkIfCurrentUserHasAccessToResourcesByInternalIds(resourceInternalIds);
        if (validInternalIds == null) {
            return null;
        }
        if (atTime == null) {
            atTime = new Date();
        }

        if (!validInternalIds.isEmpty()) {
            long st = System.currentTimeMillis();
            List<Integer> internalIds = new ArrayList<Integer>();
            Map<Integer, Collection<HisResourcePropertyResult>> results = new HashMap<Integer, Collection<HisResourcePropertyResult>>();
            List<HistoricalDataSqlDao.HistResourceExistsRow<Integer>> existingResources = hstSqlDao
                    .getHistoricalResourcesExistByIntId(validInternalIds, atTime.getTime());
            for (HistoricalDataSqlDao.HistResourceExistsRow<Integer> existingResource : existingResources) {
                if (existingResource.getExists()) {
                    results.put(existingResource.getId(), null);
                    internalIds.add(existingResource.getId());
                }
            }
            for (List<Integer> partition : Lists.partition(internalIds, propertyQueryBatchSize)) {
                for (HistoricalDataSqlDao.IdentifiedPropertyRow<Integer> property : hstSqlDao
                        .getHistoricalResourcePropertiesAtTimeForInternalIds(partition, atTime.getTime())) {
                    if (results.get(property.getId()) == null) {
                        results.put(property.getId(), new HashSet<HisResourcePropertyResult>());
                    }
                    if (property.getPropertyName() != null) {
                        results.get(property.getId()).add(
                                new HisResourcePropertyResult(property.getPropertyName(), ResourcePropertyType
                                        .valueOf(property.getPropertyType()), property.getPropertyValue(), property
                                        .getStartDate()));
                    }
                }
            }
            for (Map.Entry<Integer, Collection<HisResourcePropertyResult>> entry : results.entrySet()) {
                if (entry.getValue() == null) {
                    entry.setValue(Collections.<HisResourcePropertyResult>emptySet());
                }
            }
            logger.debug("retrieveHistoricalResourcePropertiesByIntIDs [results.size={}][qtime={}]", results.size(),
                    System.currentTimeMillis() - st);
            return results;
        } else {
            return Collections.<Integer, Collection<HisResourcePropertyResult>>emptyMap();
        }
    }

    /**
     * Uses the same filtering and default start and creation times as insertOrUpdateResource, but
     * without reading a previous version or change logs. When relation ids are present,
     * handleRelationshipAction with ADD runs after the upsert, and that call replaces the
     * resource's id with one carrying its own version. The two setters after it then overwrite the
     * version id with the one from this upsert.
     */
    @Override
    @Transactional("histTxnManager")
    public HisInsertResult insertResource(HisResourceData resource) {
        logger.debug("insertResource: {}", resource.getId());
        logger.debug("insertResource: resource_id {}, start_time {}", resource.getId().getUUID(),resource.getStartDate());
        if (hisDiffReducer.isFiltered(resource)) {
            return null;
        }

        if (resource.getStartDate() == null) {
            resource.setStartDate(TimeUtils.getDateNow());
        }

        if (resource.getCreationTime() == 0) {
            resource.setCreationTime(resource.getStartDate().getTime());
        }

        HistResourceDataSqlImpl resourceSql = new HistResourceDataSqlImpl(resource);
        HistResourceDataSqlImpl result = hstSqlDao.upsertHistoricalResource(resourceSql);

        if (resource.getRelationResourceIds() != null && !resource.getRelationResourceIds().isEmpty()) {
            handleRelationshipAction(resource, RelationshipAction.ADD);
        }

        resource.setVersionId(result.getResource_version_id());
        resource.getId().setVersionId(result.getResource_version_id());

        // The returned id comes from the upsert result, not from the relationship write.
        return new HisInsertResult(result.toHisResourceData().getId());
    }

    /**
     * Passing no timestamp means deleteResourceWithTimestamp stamps clock now, and only if the
     * resource is not already deleted.
     */
    @Override
    @Transactional("histTxnManager")
    public void deleteResource(XDBDocumentID resourceId) {
        logger.debug("deleteResource: {}", resourceId);
        deleteResourceWithTimestamp(resourceId, null);
    }

    /**
     * Records a deletion time only; no data is removed. A given date is always written, even for
     * an unknown or already deleted resource. Without a date, an unknown resource only logs an
     * error, an already deleted one is left unchanged, and otherwise clock now is written.
     */
    @Override
    @Transactional("histTxnManager")
    public void deleteResourceWithTimestamp(XDBDocumentID resourceId, Date deletedDate) {
        logger.debug("deleteResourceWithTimestamp: {} Date:{}", resourceId, deletedDate);
        HisLifetimeDb lifeTime = hstSqlDao.getHistoricalResourceLifetime(UUID.fromString(resourceId.getUUID()));

        if (deletedDate != null) {
            hstSqlDao.setResourceDeletedTime(UUID.fromString(resourceId.getUUID()), deletedDate.getTime());
        } else if (lifeTime == null) {
            logger.error("deleteResourceWithTimestamp called with resourceId that does not exist: {}",
                    resourceId.getUUID());
        } else if (lifeTime.getDeletionTime() == null) {
            hstSqlDao.setResourceDeletedTime(UUID.fromString(resourceId.getUUID()), clock.getDateNow().getTime());
        }
    }

    @Override
    public void deleteHistoricalVersions(Date cutoffDate) {
        Validate.notNull(cutoffDate);
        logger.debug("deleteHistoricalVersions: cutoffDate: {}", cutoffDate);
        final long purgeDateMillis = cutoffDate.getTime() > END_OF_TIME_MILLIS ? END_OF_TIME_MILLIS : cutoffDate
                .getTime();
        Set<UUID> resourceUuidsToPurge = new HashSet<UUID>(hstSqlDao.getAllLocalHistoricalResourceUuids());
        Set<String> allowedUuidStrings = UserSessionUtils.getAllAllowedResourceUUIDs();
        //Null means all resources
        if (allowedUuidStrings != null) {
            Set<UUID> allowedUuids = new HashSet<UUID>(allowedUuidStrings.size());
            for (String uuid : UserSessionUtils.getAllAllowedResourceUUIDs()) {
                allowedUuids.add(MiscUtils.convertStringToUuid(uuid));
            }
            resourceUuidsToPurge.retainAll(allowedUuids);
        }

        long st = System.currentTimeMillis();
        Set<UUID> results = new HashSet<UUID>();

        long totalPropertyVersionsDeleted = 0L;
        long totalRelationshipVersionsDeleted = 0L;
        long numPropertyVersionsDeleted = purgeRowBatchSize;
        long numRelationshipVersionsDeleted = purgeRowBatchSize;

        // Each resource batch repeats the delete until a call removes fewer than purgeRowBatchSize
        // rows. For example, 250,000 rows at 100,000 per call take three calls (100,000, 100,000,
        // 50,000). Exactly 200,000 rows take a third call that returns 0.
        for (final List<UUID> resourceUuidBatch : Lists.partition(new ArrayList<UUID>(resourceUuidsToPurge),
                purgeResourceBatchSize)) {
            numPropertyVersionsDeleted = purgeRowBatchSize;
            do {
                if (numPropertyVersionsDeleted == purgeRowBatchSize) {
                    numPropertyVersionsDeleted = txnSupport.executeInTransaction(new Callable<Long>() {
                        @Override
                        public Long call() {
                            return hstSqlDao.deleteResourcePropertiesBeforePurgeTime(purgeDateMillis, resourceUuidBatch,
                                    purgeRowBatchSize);
                        }
                    });
                    totalPropertyVersionsDeleted += numPropertyVersionsDeleted;
                }
            } while (numPropertyVersionsDeleted == purgeRowBatchSize);
        }

        // Runs only after every property batch has finished, using the same resource partitions
        // and row limit.
        for (final List<UUID> resourceUuidBatch : Lists.partition(new ArrayList<UUID>(resourceUuidsToPurge),
                purgeResourceBatchSize)) {
            numRelationshipVersionsDeleted = purgeRowBatchSize;
            do {
                if (numRelationshipVersionsDeleted == purgeRowBatchSize) {
                    numRelationshipVersionsDeleted = txnSupport.executeInTransaction(new Callable<Long>() {
                        @Override
                        public Long call() {
                            return hstSqlDao.deleteResourceRelationshipsBeforePurgeTime(purgeDateMillis,
                                    resourceUuidBatch, purgeRowBatchSize);
                        }
                    });
                    totalRelationshipVersionsDeleted += numRelationshipVersionsDeleted;
                }
            } while (numRelationshipVersionsDeleted == purgeRowBatchSize);
        }

        logger.debug(
                "deleteHistoricalVersions [NumResourcesAffected={}][NumResourcePropertyVersionsDeleted={}][NumResourceRelationshipVersionsDeleted={}][qtime={}]",
                new Object[]{results.size(), totalPropertyVersionsDeleted, totalRelationshipVersionsDeleted,
                        System.currentTimeMillis() - st});
    }

    @Override
    @Transactional("histTxnManager")
    public Pair<XDBDocumentID, XDBDocumentID> addResourceMetricIds(HisResourceData resource,
                                                                   Set<Integer> metricIds,
                                                                   Date updateTime) {
        logger.debug("addResourceMetricIds: {}", resource.getId());
        Pair<XDBDocumentID, XDBDocumentID> result = new Pair();
        // The ids are added to the current version; a new version starts at updateTime when any id
        // is new. The pair holds the version before and the version after.
        HisResourceData current = retrieveHistoricalResource(resource.getId().getUUID());
        // A missing current version, which includes denied access, or a null id set gives an empty
        // Pair, and nothing is written.
        if (current == null || metricIds == null) {
            return result;
        }
        Set<Integer> mergedIds = new HashSet<Integer>();
        if (current.getMetricKeyIds() != null) {
            mergedIds.addAll(current.getMetricKeyIds());
        }
        // Set.addAll returns false when every id was already present. The pair then holds the
        // unchanged current id twice and nothing is written. For example, current {1,2} plus {2,3}
        // becomes {1,2,3}, and a new version starts at updateTime.
        if (!mergedIds.addAll(metricIds)) {
            return new Pair<XDBDocumentID, XDBDocumentID>(current.getId(), current.getId());
        }
        // Captured before the write because insertOrUpdateResource replaces current's id with the
        // new version id. If the write is filtered and returns null, the empty Pair is returned.
        XDBDocumentID previousId = current.getId();
        current.setMetricKeyIds(mergedIds);
        current.setStartDate(updateTime);
        HisUpdateResult update = insertOrUpdateResource(current);
        if (update != null) {
            result = new Pair<XDBDocumentID, XDBDocumentID>(previousId, update.getUpdatedDocumentID());
        }
        return result;
    }

    /**
     * Returns a result with both ids null, writing nothing, when the resource has no relation ids.
     * The change time is the resource's start date, or clock now. A resource without history is
     * first inserted through insertOrUpdateResource, which also mutates its id. All relation ids
     * are then added for ADD, and for SET on a resource that did not exist yet. DELETE removes all
     * given ids, SET on an existing resource diffs against the stored state, and any other action
     * leaves all three lists empty.
     */
    @Override
    @Transactional("histTxnManager")
    public HisUpdateResult handleRelationshipAction(HisResourceData resource, RelationshipAction action) {
        logger.debug("handleRelationshipAction: resource_id {}, start_time {}", resource.getId().getUUID(),resource.getStartDate());
        HisRelationshipDb currHisRelnDb = null;

        List<RelationResourceId> addRel = new ArrayList<RelationResourceId>();
        List<RelationResourceId> deleteRel = new ArrayList<RelationResourceId>();
        List<RelationResourceId> purgeRel = new ArrayList<RelationResourceId>();
        Date updateTime = resource.getStartDate() != null ? resource.getStartDate() : clock.getDateNow();
        if (resource.getRelationResourceIds().isEmpty()) {
            return new HisUpdateResult(null, null);
        }

        boolean resourceExists = hstSqlDao.getHistoricalResourceExists(UUID.fromString(resource.getId().getUUID()));

        // handle the case where the resource is new - a set is the same as adding the relationships
        // need to treat the set the same as add since the create need to be inserted first
        if (!resourceExists) {
            insertOrUpdateResource(resource);
        }
        if (action != RelationshipAction.ADD && (action != RelationshipAction.SET || resourceExists)) {
            if (action == RelationshipAction.DELETE) {
                deleteRel = resource.getRelationResourceIds();
            } else if (action == RelationshipAction.SET) {
                // Reads the stored relationships at updateTime to form the left side of the diff.
                // A null result is treated as having no current relationships.
                currHisRelnDb = retrieveHistoricalResourceRelationshipsAtTime(resource.getId().getUUID(), updateTime);
                List<HisRelationshipDb.Relationship> currHisRelnCol = null;
                if (currHisRelnDb != null) {
                    currHisRelnCol = currHisRelnDb.getRelationships();
                }

                // Builds the desired right side: one open period starting at updateTime for each
                // requested relation id.
                HisRelationshipDb newHisRelnDb = createRelationshipDbDataFromResource(resource.getId(),
                        resource.getResourceKey(), resource.getRelationResourceIds(), updateTime);

                // Ids only in the new set are added, ids only in the current set are deleted, and
                // shared ids are left alone. Any id whose internal id is missing from
                // resourceCache, or every id when the cache is null, is sent to purge instead. For
                // example, current {A,B} and new {B,C} with all cached give add C, delete A, B
                // unchanged; with C uncached, C goes to purge.
                RelationshipIdSetDiff relationshipIdSetDiff = RelationshipIdSetDiff.computeDifference(currHisRelnCol,
                        newHisRelnDb.getRelationships());

                for (String id : relationshipIdSetDiff.idsInRightOnly) {
                    RelationResourceId relId = relationshipIdSetDiff.rightRelationships.get(id)
                            .getRelationResourceId();
                    if (resourceCache != null
                            && resourceCache.getIdByIntegerId(relId.getResourceId().getInternalId()) != null) {
                        addRel.add(relId);
                        logger.debug("Resource Cache Check - Add:  id '{}' '{}' cache id '{}'", id, relId
                                .getResourceId().getInternalId(), resourceCache.getIdByIntegerId(relId.getResourceId()
                                .getInternalId()));
                    } else {
                        purgeRel.add(relId);
                        logger.debug("Resource Cache Check - Purge (Add): id '{}' '{}' cache id '{}'", id,
                                relId.getResourceId().getInternalId(), "null");

                    }
                }
                for (String id : relationshipIdSetDiff.idsInLeftOnly) {
                    RelationResourceId relId = relationshipIdSetDiff.leftRelationships.get(id).getRelationResourceId();
                    if (resourceCache != null
                            && resourceCache.getIdByIntegerId(relId.getResourceId().getInternalId()) != null) {
                        deleteRel.add(relId);
                        logger.debug("Resource Cache Check - Delete:  id '{}' '{}' cache id '{}'", id, relId
                                .getResourceId().getInternalId(), resourceCache.getIdByIntegerId(relId.getResourceId()
                                .getInternalId()));
                    } else {
                        purgeRel.add(relId);
                        logger.debug("Resource Cache Check - Purge (Del): id '{}' '{}' cache id '{}'", id,
                                relId.getResourceId().getInternalId(), "null");
                    }
                }
                for (String id : relationshipIdSetDiff.idsInBoth) {
                    RelationResourceId relId = relationshipIdSetDiff.rightRelationships.get(id)
                            .getRelationResourceId();
                    if (resourceCache != null
                            && resourceCache.getIdByIntegerId(relId.getResourceId().getInternalId()) != null) {
                        logger.debug("Resource Cache Check - Existing NOOP:  id '{}' '{}' cache id '{}'", id, relId
                                .getResourceId().getInternalId(), resourceCache.getIdByIntegerId(relId.getResourceId()
                                .getInternalId()));
                    } else {
                        purgeRel.add(relId);
                        logger.debug("Resource Cache Check - Purge (Existing): id '{}' '{}' cache id '{}'", id, relId
                                .getResourceId().getInternalId(), "null");
                    }
                }
            }
        } else {
            // Reached for ADD, and for SET on a resource that did not exist before this call. The
            // caller's list is used as the add list directly.
            addRel = resource.getRelationResourceIds();
        }
        // Built after any earlier insert, so it carries the resource id as updated by that insert.
        HistResourceDataSqlImpl resourceSql = new HistResourceDataSqlImpl(resource);

        HistResourceDataSqlImpl daoResult = hstSqlDao.upsertHistoricalResourceRelationship(resourceSql, addRel,
                deleteRel, purgeRel);

        // A null DAO result leaves the resource's id unchanged and returns a result with both ids
        // null.
        if (daoResult == null) {
            return new HisUpdateResult(null, null);
        }

        String versionId = daoResult.getResource_version_id();

        XDBDocumentID newId = new XDBDocumentID(resource.getId(), versionId);
        resource.setId(newId);
        resource.setVersionId(versionId);

        HisUpdateResult result;

        // The previous id is passed as null on this path, whatever version existed before.
        result = new HisUpdateResult(null, daoResult.toHisResourceData().getId());

        if (result.isSucceeded()) {
            logger.debug("handleRelationshipAction: resource '{}' persisted as '{}'", resource.getId(),
                    result.getUpdatedDocumentID());
        }
        return result;
    }

    /**
     * Holds the outcome of diffing two relationship collections keyed by the related resource's
     * UUID string, with left as the current state and right as the desired one. All fields are
     * unmodifiable wrappers. At debug level the constructor logs sorted copies of each id group to
     * a separate named logger.
     */
    private static class RelationshipIdSetDiff {
        Map<String, HisRelationshipDb.Relationship> leftRelationships;
        Map<String, HisRelationshipDb.Relationship> rightRelationships;
        Collection<String> idsInBoth;
        Collection<String> idsInLeftOnly;
        Collection<String> idsInRightOnly;

        private final static Logger relnTraceLogger = LoggerFactory.getLogger("HisRelationshipActionLogger");

        RelationshipIdSetDiff(Map<String, HisRelationshipDb.Relationship> leftRelationships,
                              Map<String, HisRelationshipDb.Relationship> rightRelationships, Collection<String> idsInBoth,
                              Collection<String> idsInLeftOnly, Collection<String> idsInRightOnly) {
            this.leftRelationships = Collections.unmodifiableMap(leftRelationships);
            this.rightRelationships = Collections.unmodifiableMap(rightRelationships);
            this.idsInBoth = Collections.unmodifiableCollection(idsInBoth);
            this.idsInLeftOnly = Collections.unmodifiableCollection(idsInLeftOnly);
            this.idsInRightOnly = Collections.unmodifiableCollection(idsInRightOnly);

            if (relnTraceLogger.isDebugEnabled()) {
                List<String> leftIds = new ArrayList<String>(this.leftRelationships.keySet());
                Collections.sort(leftIds);
                relnTraceLogger.debug("leftIds: {}", leftIds);
                List<String> rightIds = new ArrayList<String>(this.rightRelationships.keySet());
                Collections.sort(rightIds);
                relnTraceLogger.debug("rightIds: {}", rightIds);
                List<String> commonIds = new ArrayList<String>(this.idsInBoth);
                Collections.sort(commonIds);
                relnTraceLogger.debug("commonIds: {}", commonIds);
                List<String> leftOnlyIds = new ArrayList<String>(this.idsInLeftOnly);
                Collections.sort(leftOnlyIds);
                relnTraceLogger.debug("leftOnlyIds: {}", leftOnlyIds);
                List<String> rightOnlyIds = new ArrayList<String>(this.idsInRightOnly);
                Collections.sort(rightOnlyIds);
                relnTraceLogger.debug("rightOnlyIds: {}", rightOnlyIds);
            }
        }

        /**
         * Maps each side by related-resource UUID. A later relationship with the same UUID
         * replaces an earlier one, even if its relation differs. When either side is empty the
         * other side's keys become its only-list, and when both are empty all three id groups are
         * empty. Otherwise the three groups are Guava Sets views computed from the two key sets.
         */
        private static RelationshipIdSetDiff computeDifference(Collection<HisRelationshipDb.Relationship> leftSide,
                                                               Collection<HisRelationshipDb.Relationship> rightSide) {
            Map<String, HisRelationshipDb.Relationship> leftRelationships = new HashMap<String, HisRelationshipDb.Relationship>();
            Map<String, HisRelationshipDb.Relationship> rightRelationships = new HashMap<String, HisRelationshipDb.Relationship>();
            if (leftSide != null) {
                for (HisRelationshipDb.Relationship relationship : leftSide) {
                    leftRelationships.put(relationship.getRelationResourceId().getResourceId().getUUID(), relationship);
                }
            }
            if (rightSide != null) {
                for (HisRelationshipDb.Relationship relationship : rightSide) {
                    rightRelationships.put(relationship.getRelationResourceId().getResourceId().getUUID(),
                            relationship);
                }
            }

            if (leftRelationships.isEmpty() || rightRelationships.isEmpty()) {
                if (!rightRelationships.isEmpty()) {
                    return new RelationshipIdSetDiff(leftRelationships, rightRelationships, Collections
                            .<String>emptyList(), Collections.<String>emptyList(), rightRelationships.keySet());
                } else if (!leftRelationships.isEmpty()) {
                    return new RelationshipIdSetDiff(leftRelationships, rightRelationships, Collections
                            .<String>emptyList(), leftRelationships.keySet(), Collections.<String>emptyList());
                } else {
                    return new RelationshipIdSetDiff(leftRelationships, rightRelationships, Collections
                            .<String>emptyList(), Collections.<String>emptyList(), Collections.<String>emptyList());
                }
            }

            // Sets.difference and Sets.intersection return live views over the key sets. The maps
            // are not changed after this point, so the views stay fixed in practice.
            Collection<String> idsInRightOnly = Sets.difference(rightRelationships.keySet(),
                    leftRelationships.keySet());
            Collection<String> idsInLeftOnly = Sets.difference(leftRelationships.keySet(),
                    rightRelationships.keySet());
            Collection<String> idsInBoth = Sets.intersection(leftRelationships.keySet(), rightRelationships.keySet());

            return new RelationshipIdSetDiff(leftRelationships, rightRelationships, idsInBoth, idsInLeftOnly,
                    idsInRightOnly);
        }
    }

    /**
     * Gives each relation id one open-ended period starting at resourceStartDate, or at clock now
     * when that is null. Null or empty ids give an empty immutable list. The period lists come
     * from Arrays.asList and are fixed-size, so adding or removing periods from them throws
     * UnsupportedOperationException.
     */
    private HisRelationshipDb createRelationshipDbDataFromResource(XDBDocumentID resid,
                                                                   ResourceKey resourceKey,
                                                                   List<RelationResourceId> relnIds,
                                                                   Date resourceStartDate) {

        XDBDocumentID xdbid = createHisRelnXDBDocumentIDFromHisXDBDocumentId(resid);
        HisRelationshipDb relnData = new HisRelationshipDb(xdbid, resourceKey);

        List<HisRelationshipDb.Relationship> relationships;

        if ((relnIds != null) && (!relnIds.isEmpty())) {
            String relnStartDate = TimeUtils.dateToIsoString(resourceStartDate == null ? clock.getDateNow()
                    : resourceStartDate);

            relationships = new ArrayList<HisRelationshipDb.Relationship>();
            for (RelationResourceId relnId : relnIds) {
                HisRelationshipDb.Relationship relationship = new HisRelationshipDb.Relationship(relnId, Arrays
                        .asList(new HisRelationshipDb.Period(relnStartDate, null)));
                relationships.add(relationship);
            }
        } else {
            relationships = Collections.emptyList();
        }

        relnData.setRelationships(relationships);
        return relnData;
    }

    /**
     * Builds a new XDBDocumentID from xdbid, then sets the relationship type and clears the
     * version id.
     */
    private XDBDocumentID createHisRelnXDBDocumentIDFromHisXDBDocumentId(XDBDocumentID xdbid) {
        XDBDocumentID id = new XDBDocumentID(xdbid);
        id.setType(ObjectType.HISTORICAL_RELATIONSHIP);
        id.setVersionId(null);
        return id;
    }

    /**
     * Returns null for null input and an empty mutable map for empty input without a query.
     * Otherwise it queries at clock now in historical view mode, or at real time. The helper can
     * still return null when the access filter does.
     */
    @Override
    @Transactional("histTxnManager")
    public Map<UUID, Collection<HisResourcePropertyResult>> retrieveResourcePropertiesByUUIDs(Collection<UUID> resourceIds) {
        logger.debug("retrieveResourcePropertiesByUUIDs {}", resourceIds);
        if (resourceIds == null) {
            return null;
        }
        Map<UUID, Collection<HisResourcePropertyResult>> results = new HashMap<UUID, Collection<HisResourcePropertyResult>>();
        if (!resourceIds.isEmpty()) {
            if (isInHistoricalViewMode) {
                logger.debug("isInHistoricalViewMode override.");
                results = retrieveHistoricalResourcePropertiesByUuids(
                        resourceIds, clock.getDateNow());
            } else {
                results = retrieveHistoricalResourcePropertiesByUuids(
                        resourceIds, new Date());
            }
        }
        return results;

    }

    /**
     * Follows the same rules as retrieveResourcePropertiesByUUIDs, keyed by internal ids.
     */
    @Override
    @Transactional("histTxnManager")
    public Map<Integer, Collection<HisResourcePropertyResult>> retrieveResourcePropertiesByIntIDs(Collection<Integer> resourceIds) {
        logger.debug("retrieveResourcePropertiesByIntIDs {}", resourceIds);
        Map<Integer, Collection<HisResourcePropertyResult>> results = new HashMap<Integer, Collection<HisResourcePropertyResult>>();
        if (resourceIds == null) {
            return null;
        }
        if (!resourceIds.isEmpty()) {
            if (isInHistoricalViewMode) {
                logger.debug("isInHistoricalViewMode override.");
                results = retrieveHistoricalResourcePropertiesByIntIDs(
                        resourceIds, clock.getDateNow());
            } else {
                results = retrieveHistoricalResourcePropertiesByIntIDs(
                        resourceIds, new Date());
            }
        }
        return results;

    }

    /**
     * First repairs the caller's HisRelationshipDb in place by dropping invalid periods and empty
     * relationships, then writes each surviving period as one serialized row. The resource row
     * carries only the resource UUID.
     */
    @Override
    @Transactional("histTxnManager")
    public void updateHisRelationship(XDBDocumentID resourceId, HisRelationshipDb relationships) {
        logger.debug("Resource Merge - updateHisRelationship: id {} relationships {}", resourceId, relationships);
        checkRelationshipsConsistency(relationships);
        HisSerializedResource resourceSerialized = new HisSerializedResource(resourceId);
        SerializedResourceRow resourceSerializedRow = new SerializedResourceRow();
        resourceSerializedRow.setResourceId(UUID.fromString(resourceId.getUUID()));
        List<SerializedResourceRelationshipRow> relationshipsSerialized = new ArrayList<SerializedResourceRelationshipRow>();
        for (HisRelationshipDb.Relationship relationship : relationships.getRelationships()) {
            for (HisRelationshipDb.Period period : relationship.getPeriods()) {
                // Open periods are written with END_OF_TIME_MILLIS as their end. For example, a
                // relationship to B with periods [t1–t2] and [t3–open] produces two rows ending at
                // t2 and at END_OF_TIME_MILLIS.
                SerializedResourceRelationshipRow rel = new SerializedResourceRelationshipRow(
                        UUID.fromString(resourceId.getUUID()),
                        UUID.fromString(relationship.getRelationResourceId().getResourceId().getUUID()),
                        relationship.getRelationResourceId().getRelation(),
                        TimeUtils.dateFromIsoString(period.getStartTime()).getTime(),
                        period.getEndTime() == null ? END_OF_TIME_MILLIS : TimeUtils.dateFromIsoString(
                                period.getEndTime()).getTime(),
                        relationship.getRelationResourceId().getResourceId().getInternalId(),
                        relationship.getRelationResourceId().getCreationTime(),
                        relationship.getRelationResourceId().getAdapterInstanceId());
                relationshipsSerialized.add(rel);
            }
        }
        resourceSerialized.setResourceRow(resourceSerializedRow);
        resourceSerialized.setResourceRelationshipRows(relationshipsSerialized);
        logger.debug("Resource Merge - updateHisRelationships: resourceId {} serializedData {}", resourceSerialized
                .getId().getUUID(), resourceSerialized);
        hstSqlDao.upsertHistoricalResourceSerialized(resourceSerialized);
    }

    /**
     * The DAO moves relationships from the current resource to the replacement and reports a count
     * that is only logged. The returned list always holds the current id, then the replacement id,
     * whatever the count.
     */
    @Override
    @Transactional("histTxnManager")
    public List<XDBDocumentID> updateHisRelationshipIds(XDBDocumentID currentId, XDBDocumentID replacementId) {
        logger.info("updateHisRelationshipIds: current {}, replacement {}", currentId, replacementId);
        Integer resultCount = hstSqlDao.processResourceRelationshipMerge(UUID.fromString(currentId.getUUID()),
                UUID.fromString(replacementId.getUUID()), replacementId.getInternalId());
        logger.info("updateHisRelationshipIds update count: {}", resultCount);
        List<XDBDocumentID> updatedRelationshipIds = new ArrayList<XDBDocumentID>();
        updatedRelationshipIds.add(currentId);
        updatedRelationshipIds.add(replacementId);
        return updatedRelationshipIds;
    }

    /**
     * Expects periods in ascending order and drops those that cannot follow the last period kept:
     * a start at or after its own end, an overlap with the last kept period, or an end at or
     * before the last kept start. A null end counts as TimeUtils.MAX_DATE. For example, [100–200],
     * [150–250], [300–open] keep [100–200] and [300–open].
     */
    private void checkPeriodConsistency(List<HisRelationshipDb.Period> periods) {
        List<HisRelationshipDb.Period> updPeriods = new ArrayList<HisRelationshipDb.Period>(periods.size());
        HisRelationshipDb.Period lastPeriod = null;
        Date lastSd = null;
        Date lastEd = null;
        for (HisRelationshipDb.Period period : periods) {
            Date sd = TimeUtils.dateFromIsoString(period.getStartTime());
            Date ed = period.getEndTime() == null ? TimeUtils.MAX_DATE : TimeUtils.dateFromIsoString(period
                    .getEndTime());

            // A zero-length period such as start = end = 100 is dropped as well as an inverted
            // one.
            if (sd.after(ed) || sd.equals(ed)) {
                logger.info("Invalid period sd >= ed [sd={}][ed={}]", period.getStartTime(), period.getEndTime());
                continue;
            }

            if (lastPeriod != null) {
                if (TimeUtils.doDatesRangesOverlap(sd, ed, lastSd, lastEd)) {
                    logger.info("Invalid period. Overlap detected. [lastSd={}][lastEd={}][sd={}][ed={}]",
                            lastPeriod.getStartTime(), lastPeriod.getEndTime(), period.getStartTime(),
                            period.getEndTime());
                    continue;
                } else if (ed.before(lastSd) || ed.equals(lastSd)) {
                    logger.info("Invalid period. ed <= lastSd [ed={}][lastSd={}]", period.getEndTime(),
                            lastPeriod.getStartTime());
                    continue;
                }
            }

            updPeriods.add(period);
            lastPeriod = period;
            lastSd = TimeUtils.dateFromIsoString(lastPeriod.getStartTime());
            lastEd = lastPeriod.getEndTime() == null ? TimeUtils.MAX_DATE : TimeUtils.dateFromIsoString(lastPeriod
                    .getEndTime());
        }

        // The list is rewritten in place only when something was dropped. The caller's periods
        // list must then be mutable.
        if (updPeriods.size() != periods.size()) {
            logger.info(
                    "Inconsistencies found. Replacing period collection with consistent collection. [oldSize={}][newSize={}]",
                    periods.size(), updPeriods.size());
            periods.clear();
            periods.addAll(updPeriods);
        }
    }

    /**
     * Relationships left with no valid periods are removed through the ListIterator, so the
     * relationships list must support remove.
     */
    private void checkRelationshipsConsistency(HisRelationshipDb targetRelationship) {
        ListIterator<HisRelationshipDb.Relationship> relnIter = targetRelationship.getRelationships().listIterator();
        while (relnIter.hasNext()) {
            HisRelationshipDb.Relationship reln = relnIter.next();
            checkPeriodConsistency(reln.getPeriods());
            if (reln.getPeriods().isEmpty()) {
                logger.info("Removing relationship with no periods. [relnId={}]", reln.getRelationResourceId());
                relnIter.remove();
            }
        }
    }

    /**
     * Returns null for denied access, for an id with no lifetime, or when no metadata row exists.
     * Metadata is read at real system time, not clock time, and the lifetime is attached to the
     * result.
     */
    @Override
    @Transactional("histTxnManager")
    public HisResourceData retrieveHistoricalResourceMetadata(String resourceId) {
        logger.debug("retrieveHistoricalResourceMetadata: id {}", resourceId);
        //Check permissions of the user to access resource
        if (!UserSessionUtils.checkIfCurrentUserHasAccessToResourceByUUID(resourceId)) {
            return null;
        }

        XDBDocumentID id = createHstResourceId(resourceId);
        UUID resourceUuid = UUID.fromString(id.getUUID());

        HisLifetimeDb lifetime = hstSqlDao.getHistoricalResourceLifetime(resourceUuid);
        if (lifetime == null) {
            return null;
        }

        Long nowMillis = new Date().getTime();
        HistResourceDataSqlImpl result = hstSqlDao.getHistoricalResourceMetadata(resourceUuid, nowMillis);
        if (result == null) {
            return null;
        }
        HisResourceData data = result.toHisResourceData();
        if (data != null) {
            data.setLifetime(lifetime);
        }
        return data;
    }

    /**
     * Maps the child's internal id to its UUID, finds every parent relationship document that
     * references the child, and deletes those relationship rows. There is one result for each
     * parent where at least one row was deleted, and an empty list when the child or its parents
     * are unknown.
     */
    @Override
    @Transactional("histTxnManager")
    public List<HisUpdateResult> removeChildFromParents(int childInternalId) {
        logger.debug("removeChildFromParents {}", childInternalId);
        Map<Integer, UUID> childUuids = hstSqlDao.getResourceUuids(Collections.singleton(childInternalId));
        if (childUuids.isEmpty()) {
            return Collections.emptyList();
        }
        UUID childUuid = childUuids.get(childInternalId);
        List<XDBDocumentID> parentDocIds = hstSqlDao.getParentResourceIdsContainingRelatedResource(childUuid);

        if (parentDocIds.isEmpty()) {
            return Collections.emptyList();
        }

        List<HisUpdateResult> hisUpdateResults = new ArrayList<HisUpdateResult>();
        for (XDBDocumentID parentDocId : parentDocIds) {
            int numDeleted = hstSqlDao.deleteChildRelationship(UUID.fromString(parentDocId.getUUID()), childUuid);
            if (numDeleted > 0) {
                hisUpdateResults.add(new HisUpdateResult(null, parentDocId));
            }
        }
        return hisUpdateResults;
    }

    /**
     * Switches the instance into historical view mode. Nothing here switches it back, so every
     * later read through this instance is affected.
     */
    @Override
    public void enableHistoricalViewMode() {
        isInHistoricalViewMode = true;
    }

    /**
     * Returns null when the resource has no history. Otherwise it collects three overall hashes
     * plus per-date property and relationship hashes keyed by period start millis, each as a Pair
     * of row count and hash. If two rows share a start time, the later one replaces the earlier.
     */
    @Override
    @Transactional("histTxnManager")
    public HisResourceSyncState retrieveSyncState(String resourceId) {
        logger.debug("retrieveSyncState: {}", resourceId);
        HisResourceSyncState result = new HisResourceSyncState(resourceId);
        if (!hstSqlDao.getHistoricalResourceExists(UUID.fromString(resourceId))) {
            logger.debug("retrieveSyncState: {} : resource doesn't exist", resourceId);
            return null;
        }
        UUID resourceUuid = UUID.fromString(resourceId);
        result.setResourceHash(hstSqlDao.getHistoricalResourceHash(resourceUuid, "resourceHash"));
        result.setResourcePropertyHash(hstSqlDao.getHistoricalResourceHash(resourceUuid, "resourcePropertyHash"));
        result.setResourceRelationshipHash(hstSqlDao.getHistoricalResourceHash(resourceUuid,
                "resourceRelationshipHash"));
        List<HistoricalDataSqlDao.HistoricalResourceHashByDateRow> propHashByDate = hstSqlDao
                .getHistoricalResourceHashByDate(resourceUuid, "resourcePropertyHashByDate");
        List<HistoricalDataSqlDao.HistoricalResourceHashByDateRow> relsHashByDate = hstSqlDao
                .getHistoricalResourceHashByDate(resourceUuid, "resourceRelationshipHashByDate");
        Map<Long, Pair<Integer, String>> resourcePropertyHashByDate = new HashMap<Long, Pair<Integer, String>>();
        Map<Long, Pair<Integer, String>> resourceRelationshipHashByDate = new HashMap<Long, Pair<Integer, String>>();
        for (HistoricalDataSqlDao.HistoricalResourceHashByDateRow row : propHashByDate) {
            resourcePropertyHashByDate.put(row.getPeriodStartTime(),
                    new Pair<Integer, String>(row.getRowCount(), row.getHashedData()));
        }
        for (HistoricalDataSqlDao.HistoricalResourceHashByDateRow row : relsHashByDate) {
            resourceRelationshipHashByDate.put(row.getPeriodStartTime(),
                    new Pair<Integer, String>(row.getRowCount(), row.getHashedData()));
        }
        result.setResourcePropertyHashByDate(resourcePropertyHashByDate);
        result.setResourceRelationshipHashByDate(resourceRelationshipHashByDate);

        logger.debug("retrieveSyncState: resourceId {} result {}", resourceId, result);
        return result;
    }

    /**
     * Returns null when no version exists at clock now. A recipe limits the property and
     * relationship rows to the dates in its key sets, while a null recipe passes null date sets to
     * the DAO.
     */
    @Override
    @Transactional("histTxnManager")
    public HisSerializedResource serializeResource(String resourceId, HisResourceSyncState.Recipe syncRecipe) {
        logger.debug("serializeResource: resourceId {} syncRecipe {}", resourceId, syncRecipe);
        UUID resourceUuid = UUID.fromString(resourceId);
        long atTime = clock.getDateNow().getTime();
        XDBDocumentID id = hstSqlDao.getHistoricalResourceId(resourceUuid, atTime);
        if (id == null) {
            logger.warn("serializeResource {}: not found ", resourceId);
            return null;
        }

        Set<Long> propertySyncDates = null;
        Set<Long> relationshipSyncDates = null;

        if (syncRecipe != null) {
            propertySyncDates = syncRecipe.getSyncResourcePropertyDates().keySet();
            relationshipSyncDates = syncRecipe.getSyncResourceRelationshipDates().keySet();
        }
        HisSerializedResource result = new HisSerializedResource(id);
        result.setResourceRow(hstSqlDao.getSerializedResourceRow(resourceUuid));
        result.setResourcePropertyRows(hstSqlDao.getSerializedResourcePropertyRows(resourceUuid, propertySyncDates));
        result.setResourceRelationshipRows(hstSqlDao.getSerializedResourceRelationshipRows(resourceUuid,
                relationshipSyncDates));
        logger.debug("serializeResource: resourceId {} result {}", resourceId, result);
        return result;
    }

    /**
     * Compares the caller's start state with this store's state for the same resource. When sync
     * is needed it serializes only the rows named by the computed recipe. Otherwise it returns a
     * result holding just the id with no rows. It returns null when the resource has no history
     * here.
     */
    @Override
    @Transactional("histTxnManager")
    public HisSerializedResource serializeResourceForSync(String resourceId, HisResourceSyncState startSyncState) {
        logger.debug("serializeResourceForSync: resourceId {} startSyncState {}", resourceId, startSyncState);
        HisResourceSyncState desiredSyncState = retrieveSyncState(resourceId);
        if (desiredSyncState == null) {
            logger.warn("synchronize {}: not found ", resourceId);
            return null;
        }
        HisResourceSyncState.Recipe syncRecipe = startSyncState.calculateRecipe(desiredSyncState);
        if (logger.isDebugEnabled()) {
            logger.debug("synchronize resourceId {}: is sync needed? {} recipe {}", new Object[]{resourceId,
                    syncRecipe.isSyncNeeded(), syncRecipe});
        }
        HisSerializedResource result;
        if (syncRecipe.isSyncNeeded()) {
            result = serializeResource(resourceId, syncRecipe);
        } else {
            result = new HisSerializedResource(createHstResourceId(resourceId));
        }
        logger.debug("serializeResourceForSync: resourceId {} result {}", resourceId, result);
        return result;
    }

    @Override
    public void deserializeResource(HisSerializedResource serializedData) {
        logger.debug("deserializeResource: resourceId {}", serializedData.getId().getUUID());
        // Both counts must be strictly below the limit. With the default of 10,000, a payload
        // holding exactly 10,000 property rows takes the batched path as one chunk.
        if (serializedData.getResourcePropertyRows().size() < serializedRowBatchSize
                && serializedData.getResourceRelationshipRows().size() < serializedRowBatchSize) {
            final HisSerializedResource finalSerializedData = serializedData;
            Callable<Void> stmt = new Callable<Void>() {
                @Override
                public Void call() {
                    hstSqlDao.upsertHistoricalResourceSerialized(finalSerializedData);
                    return null;
                }
            };

            // Execute stmt in a transaction
            txnSupport.executeInTransaction(stmt);
        } else {
            // A single HisSerializedResource is reused for every chunk, and its row lists are
            // swapped before each call.
            HisSerializedResource serializedDataBatch = new HisSerializedResource(serializedData.getId());
            serializedDataBatch.setResourceRow(serializedData.getResourceRow());
            int batchCount = 0;
            // Ceiling division for the log message. For example, 25,000 rows at 10,000 per batch
            // give 2 + 1 = 3 batches.
            int totalPropertyBatches = (serializedData.getResourcePropertyRows().size() / serializedRowBatchSize)
                    + ((serializedData.getResourcePropertyRows().size() % serializedRowBatchSize) > 0 ? 1 : 0);
            // Relationship rows are blanked during the property pass so that no chunk's upsert
            // repeats them.
            serializedDataBatch.setResourceRelationshipRows(EMPTY_SERIALIZED_RESOURCE_RELATIONSHIP_ROWS);
            for (List<SerializedResourcePropertyRow> propertyBatch : Lists.partition(
                    serializedData.getResourcePropertyRows(), serializedRowBatchSize)) {
                ++batchCount;
                serializedDataBatch.setResourcePropertyRows(propertyBatch);
                logger.debug("deserializeResource: resourceId {}, property batch {}/{}", serializedData.getId()
                        .getUUID(), batchCount, totalPropertyBatches);

                final HisSerializedResource finalSerializedDataBatch = serializedDataBatch;
                Callable<Void> stmt = new Callable<Void>() {
                    @Override
                    public Void call() {
                        hstSqlDao.upsertHistoricalResourceSerialized(finalSerializedDataBatch);
                        return null;
                    }
                };

                // Execute stmt in a transaction
                txnSupport.executeInTransaction(stmt);
            }
            batchCount = 0;
            int totalRelationshipBatches = (serializedData.getResourceRelationshipRows().size() / serializedRowBatchSize)
                    + ((serializedData.getResourceRelationshipRows().size() % serializedRowBatchSize) > 0 ? 1 : 0);
            // Property rows are blanked for the relationship pass, which counts its own batches
            // from 1 again.
            serializedDataBatch.setResourcePropertyRows(EMPTY_SERIALIZED_RESOURCE_PROPERTY_ROWS);
            for (List<SerializedResourceRelationshipRow> relationshipBatch : Lists.partition(
                    serializedData.getResourceRelationshipRows(), serializedRowBatchSize)) {
                ++batchCount;
                serializedDataBatch.setResourceRelationshipRows(relationshipBatch);
                logger.debug("deserializeResource: resourceId {}, relationship batch {}/{}", serializedData.getId()
                        .getUUID(), batchCount, totalRelationshipBatches);

                final HisSerializedResource finalSerializedDataBatch = serializedDataBatch;
                Callable<Void> stmt = new Callable<Void>() {
                    @Override
                    public Void call() {
                        hstSqlDao.upsertHistoricalResourceSerialized(finalSerializedDataBatch);
                        return null;
                    }
                };

                // Execute stmt in a transaction
                txnSupport.executeInTransaction(stmt);
            }
        }
    }

    /**
     * Looks up metadata for each allowed UUID, one DAO call per resource, at clock now in
     * historical view mode or at real time otherwise. Resources without metadata are left out.
     * Each description holds a historical-resource base id with the internal id, the period start
     * as create time, and the version id as version name.
     */
    @Override
    @Deprecated
    public Map<UUID, XdbVersionDescription<XDBDocumentID>> retrieveHistoricalResourceDescriptions(Collection<UUID> resourceUuids) {
        logger.debug("retrieveHistoricalResourceDescriptions: resourceIds {}", resourceUuids);
        if (resourceUuids == null) {
            return null;
        }
        Collection<UUID> validResourceUuids = UserSessionUtils.checkIfCurrentUserHasAccessToResourcesByUUIDs(resourceUuids);
        Map<UUID, XdbVersionDescription<XDBDocumentID>> results = new HashMap<UUID, XdbVersionDescription<XDBDocumentID>>(validResourceUuids.size());

        Date now = isInHistoricalViewMode ? clock.getDateNow() : new Date();
        for (UUID resourceUuid : validResourceUuids) {
            HistResourceDataSqlImpl data = hstSqlDao.getHistoricalResourceMetadata(resourceUuid, now.getTime());
            if (data != null) {
                XdbVersionDescription<XDBDocumentID> versDesc = new XdbVersionDescription<XDBDocumentID>();
                XDBDocumentID baseDocId = new XDBDocumentID(ObjectType.HISTORICAL_RESOURCE, resourceUuid.toString(),
                        data.getInternal_id());
                versDesc.setBaseObjectId(baseDocId);
                versDesc.setCreateTime(new Date(data.getPeriod_start_time().longValue()));
                versDesc.setVersionName(data.getResource_version_id());
                results.put(resourceUuid, versDesc);
            }
        }
        return results;
    }

    /**
     * Returns null for a null id or denied access, where access is checked only when the id parses
     * as a UUID. Null bounds widen to the begin and end constants, and the end is capped in
     * historical view mode.
     */
    @Override
    @Deprecated
    public Collection<XdbVersionDescription<XDBDocumentID>> retrieveHistoricalResourceVersionDescriptions(
            String resourceId, Date begTime, Date endTime) {
        logger.debug("retrieveHistoricalResourceVersionDescriptions: resourceId {}, begin time: {}, end time: {}",
                resourceId, begTime, endTime);
        if (resourceId == null) {
            return null;
        }
        UUID resourceUuid = MiscUtils.convertStringToUuid(resourceId);
        if (resourceUuid != null) {
            //Check permissions of the user to access resource
            if (!UserSessionUtils.checkIfCurrentUserHasAccessToResourceByUUID(resourceId)) {
                return null;
            }
        }
        if (begTime == null) {
            begTime = new Date(BEG_OF_TIME_MILLIS);
        }

        if (endTime == null) {
            endTime = new Date(END_OF_TIME_MILLIS);
        }

        Date endTimeAdj = adjustEndTimeForHVM(endTime);

        List<XdbVersionDescription<XDBDocumentID>> versionDescriptions = hstSqlDao
                .getHistoricalResourceVersionDescriptions(resourceUuid, begTime.getTime(), endTimeAdj.getTime());
        return versionDescriptions;
    }

    /**
     * Removes the resource metadata and all associated properties and relationship information.
     * Note that this is different from delete where timestamp is only recorded.
     */
    @Override
    @Transactional("histTxnManager")
    public void removeResourceData(String resourceId) {
        // Does nothing for a null or unparsable id, and throws PermissionException when access is
        // denied. For an existing resource, relationship rows and property rows are deleted before
        // the resource row itself.
        logger.debug("removeResourceData: id {}", resourceId);
        if (resourceId != null) {
            UUID resourceUuid = MiscUtils.convertStringToUuid(resourceId);
            if (resourceUuid == null) {
                return;
            }
            //Check permissions of the user to access resource
            if (!UserSessionUtils.checkIfCurrentUserHasAccessToResourceByUUID(resourceId)) {
                throw new PermissionException("cannot insert document");
            }

            if (hstSqlDao.getHistoricalResourceExists(resourceUuid)) {
                logger.debug("deleting historical relationships {}", resourceUuid);
                hstSqlDao.deleteRelationships(resourceUuid);
                logger.debug("deleting historical properties {}", resourceUuid);
                hstSqlDao.deleteProperties(resourceUuid);
                logger.debug("deleting historical resource {}", resourceUuid);
                hstSqlDao.deleteResource(resourceUuid);
            }
        }
    }

    /**
     * Removes the resource metadata and all associated properties and relationship information.
     * Note that this is different from delete where timestamp is only recorded.
     */
    @Override
    @Transactional("histTxnManager")
    public void removeResourceData(int internalId) {
        // Resolves the internal id to a UUID and delegates to the string overload, so the same
        // access check and PermissionException apply. An unknown internal id does nothing.
        logger.debug("removeResourceData: internalId {}", internalId);
        UUID resourceUuid = hstSqlDao.getResourceUuids(Arrays.asList(internalId)).get(internalId);
        if (resourceUuid != null) {
            removeResourceData(resourceUuid.toString());
            logger.debug("Resource {} removed", internalId);
        }
    }

    /**
     * With a null cache, every id examined by a SET diff in handleRelationshipAction, including
     * ids in both sets, goes to the purge list.
     */
    public void setResourceCache(IResourceDataCachingService resourceCache) {
        this.resourceCache = resourceCache;
    }

    /**
     * Must be positive: Guava's Lists.partition throws IllegalArgumentException for a size of 0 or
     * less. The same holds for the purge resource batch size and the serialized row batch size
     * below.
     */
    public void setPropertyQueryBatchSize(int propertyQueryBatchSize) {
        this.propertyQueryBatchSize = propertyQueryBatchSize;
    }

    /**
     * deleteHistoricalVersions repeats a delete while a call returns exactly this count. It
     * therefore also sets how many rows each purge transaction removes at most.
     */
    public void setPurgeRowBatchSize(int purgeRowBatchSize) {
        this.purgeRowBatchSize = purgeRowBatchSize;
    }

    public void setPurgeResourceBatchSize(int purgeResourceBatchSize) {
        this.purgeResourceBatchSize = purgeResourceBatchSize;
    }

    public void setSerializedRowBatchSize(int serializedRowBatchSize) {
        this.serializedRowBatchSize = serializedRowBatchSize;
    }

    // This method is for creating XDBDocumentID object with
    // object_type = HISTORICAL_RESOURCE
    // and the given uuid (this is resourceId XDBDocumentID)
    private XDBDocumentID createHstResourceId(String uuid) {
        XDBDocumentID id = new XDBDocumentID();
        id.setType(ObjectType.HISTORICAL_RESOURCE);
        id.setUUID(uuid);
        return id;

    }

    // This method is for creating XDBDocumentID object with
    // object_type=HISTORICAL_RELATIONSHIP
    // and the given uuid (resourceId uuid in XDBDcoumentID)
    private XDBDocumentID createHstRelationshipId(String uuid) {
        XDBDocumentID id = new XDBDocumentID();
        id.setType(ObjectType.HISTORICAL_RELATIONSHIP);
        id.setUUID(uuid);
        return id;

    }

    /**
     * Returns null when there is no lifetime or atTime is before creation time. Only the creation
     * time is compared with atTime here. Properties are read at atTime. When relationships are
     * requested, a related resource is included if any one of its periods overlaps the single
     * instant atTime, and break stops after the first match so each id appears once. For example,
     * periods [100–200] and [300–400] at time 350 include the id through the second period.
     */
    private HisResourceData doRetrieveHistoricalResourceAtTime(UUID resourceUuid, Date atTime,
                                                               boolean getRelationships) {
        if (atTime == null) {
            atTime = new Date();
        }
        HisLifetimeDb lifetime = hstSqlDao.getHistoricalResourceLifetime(resourceUuid);

        if (lifetime == null || atTime.before(lifetime.getCreationTime())) {
            logger.debug("doRetrieveHistoricalResourceAtTime return null due to lifetime: id {}, at Time {}",
                    resourceUuid, atTime);
            return null;
        }
        HistResourceDataSqlImpl data = hstSqlDao.getHistoricalResourceAtTime(resourceUuid, atTime.getTime());

        if (data == null) {
            logger.debug("doRetrieveHistoricalResourceAtTime return null resource exists check: id {}, at Time {}",
                    resourceUuid, atTime);
            return null;
        }

        List<ResourceProperty> rsrcPropList = hstSqlDao.getHistoricalResourcePropertiesAtTime(resourceUuid,
                atTime.getTime());

        data.setResourceProperties(rsrcPropList);

        data.setLifetime(lifetime);
        if (getRelationships) {
            List<HistoricalDataSqlDao.RelationshipRow> relationshipRows = hstSqlDao.getHistoricalRelationshipsAtTime(
                    resourceUuid, atTime.getTime());
            List<HisRelationshipDb.Relationship> relationships = convertRelationshipRowsToListofRelationships(relationshipRows);
            List<RelationResourceId> relationResourceIdList;
            if (relationships == null) {
                relationResourceIdList = Collections.emptyList();
            } else {
                relationResourceIdList = new ArrayList<RelationResourceId>();
                for(HisRelationshipDb.Relationship reln : relationships) {
                    for(HisRelationshipDb.Period period : reln.getPeriods()) {
                        Date startDate = TimeUtils.dateFromIsoString(period.getStartTime());
                        Date endDate = TimeUtils.dateFromIsoString(period.getEndTime());
                        if(TimeUtils.doDatesRangesOverlap(startDate,endDate,atTime,atTime)) {
                            relationResourceIdList.add(reln.getRelationResourceId());
                            break;
                        }
                    }
                }
            }
            data.setRelationResourceIds(relationResourceIdList);
        }
    
        return data.toHisResourceData();
    }

    /**
     * A null time becomes real current time, and a null DAO result becomes an immutable empty
     * list.
     */
    private List<RelationResourceId> retrieveHistoricalRelationResourceIdsAtTime(UUID resourceUuid, Date atTime) {
        if (atTime == null) {
            atTime = new Date();
        }

        List<RelationResourceId> relations = hstSqlDao.getHistoricalRelationResourceIdsAtTime(resourceUuid, atTime.getTime());
        if (relations == null) {
            relations = Collections.emptyList();
        }

        return relations;
    }

    /**
     * Outside historical view mode the end is returned as given, including null. Inside it, a null
     * end becomes clock now and a later end is capped to it. For example, with now = 1000 an end
     * of 5000 becomes 1000, while 800 stays 800.
     */
    private Date adjustEndTimeForHVM(Date endTime) {
        Date endTimeAdj = endTime;
        if (isInHistoricalViewMode) {
            Date now = clock.getDateNow();
            endTimeAdj = endTime == null ? now : (endTime.after(now) ? now : endTime);
            logger.debug("Adjusted endTime for HVM: {} to {}", endTime != null ? TimeUtils.dateToIsoString(endTime)
                    : null, TimeUtils.dateToIsoString(endTimeAdj));
        }
        return endTimeAdj;
    }

    /**
     * Owns a daemon Timer that periodically rebuilds the indexes the DAO marks as due. It does
     * this by running an external script once per index and recording the timing and exit code
     * back through the DAO.
     */
    private static class DatabaseMaintenanceManager {
        private final static Logger logger = LoggerFactory.getLogger(DatabaseMaintenanceManager.class);
        private final Timer dbMaintenanceTimer;
        private final IHistoricalDataSqlDao hstSqlDao;

        DatabaseMaintenanceManager(IHistoricalDataSqlDao histDataSqlDao, long maintenanceStartDelayMillis, long maintenanceTaskIntervalMillis) {
            logger.info("constructor DatabaseMaintenanceManager");
            this.hstSqlDao = histDataSqlDao;
            // A daemon timer thread does not keep the JVM alive on its own.
            this.dbMaintenanceTimer = new Timer("DatabaseMaintenanceManager", true);

            TimerTask dbMaintenance = new TimerTask() {
                @Override
                public void run() {
                    logger.debug("Call rebuildIndexes");
                    try {
                        // java.util.Timer cancels itself when a task throws, so catching here
                        // keeps later scheduled runs alive after a failed rebuild.
                        rebuildIndexes();
                    } catch (Exception e) {
                        logger.error("rebuildIndexes failed", e);
                    }
                    logger.debug("Done rebuildIndexes");
                }
            };
            logger.info("timer DatabaseMaintenanceManager");
            // Timer.schedule with a period is fixed-delay: each run starts the interval after the
            // previous run started as scheduled, and a long rebuild delays the following ones.
            this.dbMaintenanceTimer.schedule(dbMaintenance, maintenanceStartDelayMillis, maintenanceTaskIntervalMillis);
        }

        /**
         * Asks the DAO for indexes due at the current TimeUtils time and rebuilds them one after
         * another on the timer thread. Each one's start, end, duration and exit code are written
         * back through updateIndexRebuildSchedule.
         */
        void rebuildIndexes() {
            logger.debug("Get list of indexes scheduled for rebuild");
            List<HistoricalDataSqlDao.IndexRebuildRow> indexesToRebuild = this.hstSqlDao.getIndexesScheduledForRebuild(TimeUtils.getDateNow().getTime());
            for (HistoricalDataSqlDao.IndexRebuildRow index : indexesToRebuild) {
                String tableName = index.getTableName();
                String indexName = index.getIndexName();
                String indexCreateDDL = index.getIndexCreateDDL();
                long startTime = System.currentTimeMillis();
                // getScriptDir is evaluated as an argument before runCommand is entered. A missing
                // VCOPS_BASE therefore throws here, outside runCommand's catch, and leaves
                // rebuildIndexes to be logged by the timer task.
                Integer output =  runCommand(
                        getScriptDir(),
                        "vpostgres_sharded_db_index_rebuild" + getScriptSuffix(),
                        tableName,
                        indexName,
                        indexCreateDDL);
                long endTime = System.currentTimeMillis();
                long duration = endTime - startTime;
                // The exit code is stored as text. A value of -1 means the command failed to run
                // or raised an exception inside runCommand.
                this.hstSqlDao.updateIndexRebuildSchedule(tableName, indexName, endTime, startTime, duration, output.toString());
                logger.info("Index rebuild complete: table_name: {}, index_name: {}, duration: {}, result: {}",
                        tableName, indexName, duration, output);
            }
        }

        /**
         * Returns the script's exit code, or -1 when anything in the launch, wait or log copy
         * throws. The exception is only logged. The script's combined output is collected in a
         * temp log file, copied line by line into this logger, and then deleted.
         */
        private static int runCommand(String directory, String command, String tableName, String indexName, String indexCommand) {
            int exitValue = -1;
            String cmd;
            try {
                cmd = directory + File.separator + command;
                logger.info("Command:      " + cmd);
                logger.info("TableName:    " + tableName);
                logger.info("IndexName:    " + indexName);
                logger.info("IndexCommand: " + indexCommand);

                // The table name, index name and DDL are passed as separate arguments to the
                // script, with no shell line in between.
                final ProcessBuilder pb = new ProcessBuilder(cmd, tableName, indexName, indexCommand);
                setEnvironement(pb.environment());

                pb.directory(new File(directory));
                // Standard error is merged into standard output, so both end up in the single log
                // file.
                pb.redirectErrorStream(true);

                File logFile = null;
                Process p = null;
                try {
                    // The temp file is created in the script directory, so that directory must be
                    // writable. Its prefix is the command name with non-alphanumerics stripped
                    // plus "_". For example, "vpostgres_sharded_db_index_rebuild.sh" gives
                    // "vpostgresshardeddbindexrebuildsh_".
                    logFile = File.createTempFile(command.replaceAll("[^a-zA-Z0-9]","") + "_", ".log", pb.directory().getAbsoluteFile());
                    pb.redirectOutput(ProcessBuilder.Redirect.appendTo(logFile));
                    p = pb.start();
                    // Blocks the timer thread until the script exits, so no other maintenance run
                    // can start meanwhile.
                    exitValue = p.waitFor();
                    logger.info("Exit value is: " + exitValue);
                    // try-with-resources closes the reader before the finally block deletes the
                    // file.
                    try (BufferedReader logFileBuffer = new BufferedReader(new FileReader(logFile))) {
                        String line = logFileBuffer.readLine();
                        while (line != null) {
                            logger.info(line);
                            line = logFileBuffer.readLine();
                        }
                    }
                } finally {
                    // Cleanup runs on success and on failure. The log file is removed, and the
                    // process is destroyed if it was started.
                    if (logFile != null) {
                        logFile.delete();
                    }
                    if( p != null) {
                        p.destroy();
                    }
                }

            } catch (Exception e) {
                logger.error("Index rebuild failed: " + e);
            }
            return exitValue;
        }

        /**
         * The result has the form VCOPS_BASE + "/user/conf/persistence/vpostgres" with the
         * platform's separator. It throws through getVcopsBase when neither source is set.
         */
        private static String getScriptDir() {
            // Build the vpostgres script directory path.
            String scriptDir = getVcopsBase() + File.separator +
                    "user" + File.separator +
                    "conf" + File.separator +
                    "persistence" + File.separator +
                    "vpostgres";
            return scriptDir;
        }
        /**
         * Chooses ".bat" on Windows and ".sh" on every other OS.
         */
        private static String getScriptSuffix() {
            String suffix = ".sh";
            if (SystemUtils.IS_OS_WINDOWS) {
                suffix = ".bat";
            }
            return suffix;
        }
         public static final String VCOPS_BASE = "VCOPS_BASE";

         /**
          * A system property of this name wins over an environment variable of the same name. When
          * both are absent it throws RuntimeException.
          */
         public static String getVcopsBase() {
             String vcopsBase = System.getProperty(VCOPS_BASE);
             if (vcopsBase == null) {
                 vcopsBase = System.getenv(VCOPS_BASE);
             }

             if (vcopsBase == null) {
                 String errMsg = "cannot get VCOPS_BASE";
                 throw new RuntimeException(errMsg);
             }

             return vcopsBase;
         }

        /**
         * Changes the child's environment only when the PGPORT_TEST system property is set. It
         * then adds PGPORT, VCOPS_BASE and VMWARE_VPOSTGRES_ROOT. Otherwise the script inherits
         * this process's environment unchanged, as ProcessBuilder starts from a copy of it.
         */
        private static void setEnvironement(Map<String, String> env) {
            String pgPort = System.getProperty("PGPORT_TEST");
            if (pgPort != null) {
                env.put("PGPORT", pgPort);
                env.put("VCOPS_BASE", getVcopsBase());
                env.put("VMWARE_VPOSTGRES_ROOT", getPostgresRootDir());
            }
        }

        /**
         * Appends the OS folder "win", "mac" or "linux" to the root path. Any OS that is neither
         * Windows nor Mac gets "linux".
         */
        private static String getPostgresRootDir() {
            String postgresRoot =  getOpsRoot() + File.separator +
                    "apps" + File.separator +
                    "ops" + File.separator +
                    "persistence" + File.separator +
                    "vpostgres";
            if (SystemUtils.IS_OS_WINDOWS) {
                postgresRoot += File.separator + "win";
            } else if (SystemUtils.IS_OS_MAC) {
                postgresRoot += File.separator + "mac";
            } else {
                postgresRoot += File.separator + "linux";
            }
            return postgresRoot;
        }

        /**
         * Resolves OPSROOT in the same order as getVcopsBase, system property then environment,
         * and throws RuntimeException when both are absent.
         */
        public static String getOpsRoot() {
            final String OPSROOT = "OPSROOT";
            String opsRoot = System.getProperty(OPSROOT);

            if (opsRoot == null) {
                opsRoot = System.getenv(OPSROOT);
            }

            if (opsRoot == null) {
                String errMsg = "cannot get OPSROOT";
                throw new RuntimeException(errMsg);
            }

            return opsRoot;
        }
    }

    /**
     * Single-method time source used wherever this service asks for "now" through clock. The
     * default instance wraps TimeUtils.getDateNow, and setClock replaces it.
     */
    public interface Clock {
         Date getDateNow();
      }
}
