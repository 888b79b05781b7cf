/*
 * Keeps a replicated Apache Geode copy of the resource inventory so that lookups between integer
 * ids, UUIDs and resource keys, relation walks, adapter-instance links and metric-id sets avoid
 * the database. createRegion builds five REPLICATE regions; it must follow setGemfireCache and
 * come before most other calls. initCacheFromDB loads the regions once and stores a success flag.
 * Later add, update, delete and relation calls keep each parent's relations and each related
 * resource's inverse relations in step, mostly inside
 * PersistenceService.executeInGemfireTransaction. Reads can narrow results to
 * UserSessionUtils.getAllAllowedResources(), where a null set means no filtering, and a
 * data-region listener reports CHILD changes on a thread pool.
 */
package com.vmware.statsplatform.persistence.cache;

import com.integrien.alive.common.adapter3.config.ResourceIdentifierConfig;
import com.integrien.alive.common.util.CommonConstants;
import com.integrien.alive.common.util.Pair;
import com.vmware.statsplatform.persistence.PersistenceService;
import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.policy.LogicOperator;
import com.vmware.statsplatform.persistence.resource.IInventoryDataChangeListener;
import com.vmware.statsplatform.persistence.resource.IResourceDataService;
import com.vmware.statsplatform.persistence.resource.RelationResourceId;
import com.vmware.statsplatform.persistence.resource.ResourceData;
import com.vmware.statsplatform.persistence.resource.ResourceIdentifier;
import com.vmware.statsplatform.persistence.resource.ResourceKey;
import com.vmware.statsplatform.persistence.util.DBDataFixer;
import com.vmware.statsplatform.persistence.util.UserSessionUtils;
import com.vmware.vcops.platform.api.model.common.ResourceKeyUuid;
import com.vmware.vcops.platform.common.CallableVoid;
import com.vmware.vcops.platform.common.ObjectType;
import com.vmware.vcops.platform.common.XDBDocumentID;
import com.vmware.vcops.platform.utils.ExceptionUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.NotImplementedException;
import org.apache.commons.lang.StringUtils;
import org.apache.geode.cache.Cache;
import org.apache.geode.cache.CommitConflictException;
import org.apache.geode.cache.EntryEvent;
import org.apache.geode.cache.Region;
import org.apache.geode.cache.RegionFactory;
import org.apache.geode.cache.RegionShortcut;
import org.apache.geode.cache.util.CacheListenerAdapter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResourceCache {
    /**
     * Public relation name for parent-to-child links. ResourceCacheListener.getChildren compares
     * against the same literal with case-sensitive equals, while the query methods below compare
     * relation names ignoring case.
     */
    public static final String CHILD_RELATION_TYPE = "CHILD";
    /**
     * These two constants hold the key and the value used in the status region. isInitialized and
     * initCacheFromDB spell out the same literals instead of reading the constants, so a change
     * must be made in both places.
     */
    private static final String CACHE_FIRST_LOADING_STATUS = "CACHE_FIRST_LOADING";
    private static final String CACHE_FIRST_LOADING_SUCCESS = "SUCCESS";
    private static final Logger logger = LoggerFactory.getLogger(ResourceCache.class);
    /**
     * Injected through setGemfireCache. Every region in createRegion is looked up or created from
     * this cache, so it must be set first.
     */
    private Cache gemfireCache;
    /**
     * Default listener for the resource-key region. It is attached only when createRegion actually
     * creates that region, so a replacement passed to setResourceKeyListener after that point is
     * stored here but never receives region events.
     */
    private DelegatingRegionListener<ResourceKey, Integer> resourceKeyListener = new DelegatingRegionListener<ResourceKey, Integer>();
    /**
     * Primary store: one record per resource, keyed by integer id, holding its UUID, resource key,
     * relations, inverse relations and adapter-instance states. The UUID and resource-key regions
     * only map onto keys of this region.
     */
    private Region<Integer, CachedResourceData> intIdToDataRegion;
    /**
     * Secondary index from UUID to integer id. addResourceInCache and processDelete write and
     * remove it together with the primary region, and most UUID-based reads resolve through it
     * before reading intIdToDataRegion.
     */
    private Region<UUID, Integer> uuidToIntIdRegion;
    /**
     * Secondary index from resource key to integer id. updateResourceInCache moves the entry when
     * a resource's key or name changes, so the old key stops resolving.
     */
    private Region<ResourceKey, Integer> resourceKeyToIntIdRegion;
    /**
     * Metric key ids per resource, stored as a compact int array. convertToArray writes them and
     * convertToSet reads them. This region is updated outside the relation transactions and is
     * left alone by reset.
     */
    private Region<Integer, int[]> intIdToMetricsRegion;
    /**
     * Stays null until createRegion runs. isInitialized checks for null so that it answers false
     * before the regions exist instead of failing.
     */
    private Region<String, String> cacheFirstLoadingStatusRegion = null;
    /**
     * Set through setBatchSize. Update batching in handleCachedResourceDataUpdates reads
     * cacheBatchSize, not this field.
     */
    int batchSize = 1000;
    /**
     * Number of CacheUpdateOperation entries per transaction in handleCachedResourceDataUpdates.
     * For example, 2500 operations run as 1000, 1000 and 500.
     */
    int cacheBatchSize = 1000;
    /**
     * Listeners told about CHILD relation changes. A copy-on-write set lets
     * addInventoryDataChangeListener run while pool threads iterate the set, and the same listener
     * is held only once.
     */
    private CopyOnWriteArraySet<IInventoryDataChangeListener> listeners = new CopyOnWriteArraySet<IInventoryDataChangeListener>();

    /**
     * Must be called before createRegion for the given listener to be attached to the resource-key
     * region.
     */
    public void setResourceKeyListener(DelegatingRegionListener<ResourceKey, Integer> resourceKeyListener) {
        this.resourceKeyListener = resourceKeyListener;
    }

    /**
     * Builds or reuses the five regions, each REPLICATE. Only the data region gets
     * ResourceCacheListener and only the key region gets resourceKeyListener. Calling it again
     * rebinds the fields to the already existing regions.
     */
    public void createRegion() {
        logger.info("create gemfire cache regions:");
        // The listener owns its own fixed pool of five threads, so every call that actually
        // creates this region also starts another pool.
        RegionFactory<Integer, CachedResourceData> factory = this.gemfireCache.<Integer, CachedResourceData>createRegionFactory(RegionShortcut.REPLICATE).addCacheListener(new ResourceCacheListener(5));
        this.intIdToDataRegion = getOrCreateRegion(factory, "INTID_TO_RESOURCE_REGION");
        RegionFactory<UUID, Integer> intIdFactory = this.gemfireCache.createRegionFactory(RegionShortcut.REPLICATE);
        this.uuidToIntIdRegion = getOrCreateRegion(intIdFactory, "UUID_TO_INTID_REGION");
        RegionFactory<ResourceKey, Integer> keyFactory = this.gemfireCache.<ResourceKey, Integer>createRegionFactory(RegionShortcut.REPLICATE).addCacheListener(this.resourceKeyListener);
        this.resourceKeyToIntIdRegion = getOrCreateRegion(keyFactory, "RESOURCEKEY_TO_INTID_REGION");
        RegionFactory<Integer, int[]> metricFactory = this.gemfireCache.createRegionFactory(RegionShortcut.REPLICATE);
        this.intIdToMetricsRegion = getOrCreateRegion(metricFactory, "INTID_TO_METRICS_REGION");
        RegionFactory<String, String> statusCacheFactory = this.gemfireCache.createRegionFactory(RegionShortcut.REPLICATE);
        this.cacheFirstLoadingStatusRegion = getOrCreateRegion(statusCacheFactory, "CACHE_LOADING_STATUS_REGION");
    }

    /**
     * Returns the region already registered under the name if there is one, and otherwise creates
     * it from the factory. When the region exists, the factory and any listener added to it are
     * discarded.
     */
    private <K, T> Region<K, T> getOrCreateRegion(RegionFactory<K, T> factory, String regionName) {
        Region<K, T> region = this.gemfireCache.getRegion(regionName);
        return region == null ? factory.create(regionName) : region;
    }

    /**
     * True only after initCacheFromDB has stored the success value under the loading-status key. A
     * missing region, a missing key or any other value all answer false.
     */
    public boolean isInitialized() {
        if (this.cacheFirstLoadingStatusRegion == null) {
            return false;
        }
        String status = this.cacheFirstLoadingStatusRegion.get("CACHE_FIRST_LOADING");

        return "SUCCESS".equals(status);
    }

    /**
     * Clears the data, UUID, resource-key and status regions when they exist, but not the metrics
     * region. Clearing the status entry lets initCacheFromDB load again. A region clear is a
     * separate Geode event that ResourceCacheListener does not handle, so no inventory listener is
     * notified.
     */
    public void reset() {
        if (this.intIdToDataRegion != null)
            this.intIdToDataRegion.clear();
        if (this.uuidToIntIdRegion != null)
            this.uuidToIntIdRegion.clear();
        if (this.resourceKeyToIntIdRegion != null)
            this.resourceKeyToIntIdRegion.clear();
        if (this.cacheFirstLoadingStatusRegion != null)
            this.cacheFirstLoadingStatusRegion.clear();
    }

    /**
     * Comma-joined list of region names from CacheRegionNames.allRegions. It is static and does
     * not need the regions to exist.
     */
    public static String getRegions() {
        return StringUtils.join(CacheRegionNames.allRegions, ",");
    }

    void setBatchSize(int batchSize) {
        this.batchSize = batchSize;
    }

    /**
     * Collects database inconsistencies found during the first load. initCacheFromDB passes it to
     * printIssues and, when ifAny is true, to a DBDataFixer job.
     */
    public static class DBIntegrityIssues {
        /**
         * Parent document id mapped to the relations whose target resource was not in the data
         * region. processAddCollectionWithDBCheck replaces the whole map with the result of
         * processAddCollectionInternal.
         */
        public Map<XDBDocumentID, List<CachedRelationResourceId>> danglingRelationsMap = new HashMap();

        /**
         * Adapter-instance integer id mapped to the UUID strings of resources that referenced it
         * while no resource with that id existed. It is filled by checkForNonExistingAI.
         */
        public Map<Integer, List<String>> danglingAIsMap = new HashMap();

        /**
         * UUID strings seen more than once in one load. Only the first record for each UUID is
         * cached.
         */
        public Set<String> duplicateResources = new HashSet();

        /**
         * True when any of the three collections holds an entry. It decides whether the fix job is
         * submitted.
         */
        public boolean ifAny() {
            return (!this.danglingRelationsMap.isEmpty()) || (!this.danglingAIsMap.isEmpty()) || (!this.duplicateResources.isEmpty());
        }

        /**
         * Logs a single info line when nothing was found. Otherwise it logs one warning header per
         * non-empty category, followed by one line per item, or per parent and its relations.
         */
        public static void printIssues(DBIntegrityIssues issues, Logger logger) {
            if (!issues.ifAny()) {
                logger.info("there are no db integriy issues");
                return;
            }
            if ((issues.duplicateResources != null) && (issues.duplicateResources.size() > 0)) {
                logger.warn("found duplicate doc in xdb");
                for (String uuid : issues.duplicateResources) {
                    logger.warn(", uuid:" + uuid);
                }

            }

            if ((issues.danglingRelationsMap != null) && (issues.danglingRelationsMap.size() > 0)) {
                logger.warn("found dangling relations in xdb");
                for (Map.Entry<XDBDocumentID, List<CachedRelationResourceId>> entry : issues.danglingRelationsMap.entrySet()) {
                    logger.warn("resource id:" + entry.getKey().getUUID() + ", " + entry.getKey().getInternalId());
                    for (CachedRelationResourceId relationId : entry.getValue()) {
                        logger.warn(", relation id:" + relationId.getResourceId());
                    }
                }

            }

            if ((issues.danglingAIsMap != null) && (issues.danglingAIsMap.size() > 0)) {
                logger.warn("found dangling AIs in xdb");
                for (Map.Entry<Integer, List<String>> entry : issues.danglingAIsMap.entrySet()) {
                    logger.warn("ai id:" + entry.getKey());
                    for (String uuid : entry.getValue())
                        logger.warn(", resource id:" + uuid);
                }
            }
        }
    }

    /**
     * Loads every resource from the database once per cache lifetime. A stored success flag makes
     * later calls return at once, so repeated startup calls are cheap.
     */
    void initCacheFromDB() {
        logger.info("initialize gemfire cache from db");
        // A status present but not equal to the success value falls through, so the load runs
        // again.
        if (this.cacheFirstLoadingStatusRegion.containsKey("CACHE_FIRST_LOADING")) {
            String status = this.cacheFirstLoadingStatusRegion.get("CACHE_FIRST_LOADING");
            if ((status != null) && (status.equals("SUCCESS"))) {
                logger.info("cache is already fully loaded, skipping");
                return;
            }
        }
        logger.info("load resources from db and populate cache");
        // The data service comes from the Spring context through SpringService, so this method
        // cannot run before that context is up.
        IResourceDataService dataSvc = SpringService.getInstance().getBean("resourceDataService", IResourceDataService.class);

        List<ResourceData> all = dataSvc.fetchAll();
        DBIntegrityIssues dbIssuesContext = new DBIntegrityIssues();
        // overWrite is true so that database rows replace any entries already in the regions, for
        // example ones left from an earlier partial load.
        processAddCollectionWithDBCheck(all, true, dbIssuesContext);
        // The flag is written only after the add and the integrity checks return. A load that
        // throws leaves it unset, so the next call retries.
        this.cacheFirstLoadingStatusRegion.put("CACHE_FIRST_LOADING", "SUCCESS");
        logger.info("size of persistence resource cache region - " + this.intIdToDataRegion.size());
        DBIntegrityIssues.printIssues(dbIssuesContext, logger);
        // The fix job runs on the shared executorService bean without being awaited, so the cache
        // is already marked loaded and the log already printed while the database repairs are
        // still in progress.
        if (dbIssuesContext.ifAny()) {
            DBDataFixer fixJob = new DBDataFixer(dbIssuesContext);
            ExecutorService executor = SpringService.getInstance().getBean("executorService", ExecutorService.class);
            executor.submit(fixJob);
        }
    }

    /**
     * Builds a RESOURCE document id from the integer id and the UUID held in the cached record. It
     * returns null when the id is not in the data region.
     */
    private XDBDocumentID getDocId(Integer intID) {
        CachedResourceData data = this.intIdToDataRegion.get(intID);
        if (data == null) {
            if (logger.isDebugEnabled()) {
                logger.debug(" cannot find resource:" + intID + " in " + "INTID_TO_RESOURCE_REGION");

                // A synthetic Throwable is used only to capture the caller's stack for the debug
                // log. Nothing is thrown.
                logger.debug("stack trace:" + ExceptionUtils.getFullStackTrace(new Throwable()));
            }

            return null;
        }

        XDBDocumentID retVal = new XDBDocumentID();
        retVal.setInternalId(intID);
        retVal.setType(ObjectType.RESOURCE);
        retVal.setUUID(data.getUuid().toString());
        return retVal;
    }

    /**
     * Resolves through the UUID index only. The document id is built from the requested UUID and
     * the mapped integer id, without checking that the data region still holds that id.
     */
    private XDBDocumentID getDocId(UUID uuid) {
        Integer intId = this.uuidToIntIdRegion.get(uuid);
        if (intId == null) {
            if (logger.isDebugEnabled()) {
                logger.debug("cannot find resource:" + uuid + " in " + "UUID_TO_INTID_REGION");

                logger.debug("stack trace:" + ExceptionUtils.getFullStackTrace(new Throwable()));
            }

            return null;
        }

        XDBDocumentID retVal = new XDBDocumentID();
        retVal.setInternalId(intId);
        retVal.setType(ObjectType.RESOURCE);
        retVal.setUUID(uuid.toString());
        return retVal;
    }

    /**
     * Package-level UUID lookup. It throws IllegalStateException when createRegion has not run
     * yet, and returns null for an unknown UUID.
     */
    Integer getInternalId(UUID uuid) {
        if (this.uuidToIntIdRegion == null) {
            throw new IllegalStateException(" uuidToIntIdRegion is null");
        }
        Integer intId = this.uuidToIntIdRegion.get(uuid);
        if ((intId == null) && (logger.isDebugEnabled())) {
            logger.debug("cannot find resource:" + uuid + " in " + "UUID_TO_INTID_REGION");

            logger.debug("stack trace:" + ExceptionUtils.getFullStackTrace(new Throwable()));
        }

        return intId;
    }

    /**
     * Resolves the key to an integer id without an authorization check and then reuses
     * getDocId(Integer). Both steps must succeed for a non-null result.
     */
    private XDBDocumentID getDocId(ResourceKey key) {
        Integer intId = getIntIdFromResourceKey(key, false);
        if (intId == null)
            return null;
        return getDocId(intId);
    }

    /**
     * Walks the whole data region and maps each record's resource key to its document id. If two
     * records share an equal key, the one iterated last wins because HashMap.put replaces the
     * earlier entry.
     */
    private Map<ResourceKey, XDBDocumentID> createResourceKeyMap() {
        Map<ResourceKey, XDBDocumentID> retVal = new HashMap(this.intIdToDataRegion.size());
        for (Map.Entry<Integer, CachedResourceData> oneEntry : this.intIdToDataRegion.entrySet()) {
            XDBDocumentID docId = getDocId(oneEntry.getKey());
            if (docId == null) {
                logger.warn("cannot create docId for resource:" + oneEntry.getValue());
            } else {
                retVal.put(oneEntry.getValue().getResourceKey(), docId);
            }
        }
        return retVal;
    }

    /**
     * Authorization applies only when the caller asks for it and the current user has the auth
     * filter on. A null allowed set leaves the full map, while a non-null set removes every entry
     * whose internal id is missing from it.
     */
    Map<ResourceKey, XDBDocumentID> getResourceKeyMap(boolean authorizeUser) {
        Map<ResourceKey, XDBDocumentID> resourceKeyMap = createResourceKeyMap();
        if ((authorizeUser) && (UserSessionUtils.isAuthFilterEnabledForCurrentUser())) {
            Set<Integer> allowedResources = UserSessionUtils.getAllAllowedResources();
            if (allowedResources != null) {
                Iterator<Map.Entry<ResourceKey, XDBDocumentID>> iter = resourceKeyMap.entrySet().iterator();
                while (iter.hasNext()) {
                    Map.Entry<ResourceKey, XDBDocumentID> entry = (Map.Entry) iter.next();
                    if (!allowedResources.contains(entry.getValue().getInternalId())) {
                        iter.remove();
                    }
                }
            }
            return resourceKeyMap;
        }

        return resourceKeyMap;
    }

    /**
     * Mirrors a relation so that the target resource can point back to its source. For example,
     * parent 7 with a CHILD relation to resource 12 gives an inverse entry on 12 with resourceId
     * 7, the same relation, relationType and adapterId.
     */
    private static CachedRelationResourceId createInverseRelationResourceId(int parentId, CachedRelationResourceId oneRelation) {
        CachedRelationResourceId inverseRelation = new CachedRelationResourceId();
        inverseRelation.resourceId = parentId;
        inverseRelation.relation = oneRelation.relation;
        inverseRelation.relationType = oneRelation.relationType;
        inverseRelation.adapterId = oneRelation.adapterId;
        return inverseRelation;
    }

    /**
     * For each relation of the parent, adds the mirrored inverse relation to the target resource.
     * Relations whose target is not cached are returned as dangling and also stripped from the
     * parent's record. The parent must already be in the data region, because the strip step reads
     * it back.
     */
    private List<CachedRelationResourceId> processInverseRelationsForNewRelations(int parentId, Collection<CachedRelationResourceId> relationIds) {
        if ((relationIds == null) || (relationIds.isEmpty())) {
            return Collections.emptyList();
        }

        ArrayList<CachedRelationResourceId> relationIdsToRemove = new ArrayList();
        List<CachedRelationResourceId> danglingRelations = new ArrayList();
        for (Iterator<CachedRelationResourceId> relationIter = relationIds.iterator(); relationIter.hasNext(); ) {
            CachedRelationResourceId oneRelation = relationIter.next();
            // Each target is looked up by integer id in the primary region. A miss means the
            // relation points at a resource that is not loaded.
            CachedResourceData child = this.intIdToDataRegion.get(Integer.valueOf(oneRelation.resourceId));
            if (child == null) {
                String errMsg = "resource id:" + oneRelation.resourceId + " exists in a relation " + oneRelation + ", parent = "

                        + parentId + ", but cannot be found in " + "INTID_TO_RESOURCE_REGION";

                logger.error(errMsg);
                danglingRelations.add(oneRelation);
                relationIdsToRemove.add(oneRelation);
            } else {
                // The change is made on a new record built from the region value, and it is
                // written back only when addInverseRelations reports a change, so re-adding an
                // existing inverse relation costs no region write or listener event.
                CachedResourceData childCopy = new CachedResourceData(child);
                CachedRelationResourceId inverseRelation = createInverseRelationResourceId(parentId, oneRelation);

                boolean anyChange = childCopy.addInverseRelations(Collections.singletonList(inverseRelation));
                if (logger.isDebugEnabled()) {
                    logger.debug("update CachedResourceData=" + childCopy.getIntId());
                }

                if (anyChange) {
                    this.intIdToDataRegion.put(Integer.valueOf(childCopy.getIntId()), childCopy);
                }
            }
        }
        // The parent is cleaned once, after the loop, by removing all dangling relations in one
        // removeRelations call instead of one write per missing target.
        if (!relationIdsToRemove.isEmpty()) {
            logger.error("remove non-existing child relation from parent resource id:" + parentId);

            CachedResourceData parentData = this.intIdToDataRegion.get(Integer.valueOf(parentId));
            assert (parentData != null);
            CachedResourceData copy = new CachedResourceData(parentData);
            boolean anyChange = copy.removeRelations(relationIdsToRemove);

            if (logger.isDebugEnabled()) {
                logger.debug("update CachedResourceData=" + parentId);
            }
            if (anyChange) {
                this.intIdToDataRegion.put(Integer.valueOf(parentId), copy);
            }
        }
        return danglingRelations;
    }

    /**
     * Counterpart of the new-relations method: removes the mirrored inverse relation from each
     * target. A missing target is only logged, and the parent's record is not touched here.
     */
    private void processInverseRelationsForRemovedRelations(int parentId, List<CachedRelationResourceId> relationIds) {
        if ((relationIds == null) || (relationIds.size() <= 0)) {
            return;
        }

        for (CachedRelationResourceId oneRelation : relationIds) {
            CachedResourceData child = this.intIdToDataRegion.get(Integer.valueOf(oneRelation.resourceId));
            if (child == null) {
                String errMsg = "resource id:" + oneRelation.resourceId + " exists in a relation " + oneRelation + ", but cannot be found in "

                        + "INTID_TO_RESOURCE_REGION";

                logger.error(errMsg);
            } else {
                CachedResourceData childCopy = new CachedResourceData(child);
                CachedRelationResourceId inverseRelation = createInverseRelationResourceId(parentId, oneRelation);

                boolean anyChange = childCopy.removeInverseRelations(Collections.singletonList(inverseRelation));
                if (logger.isDebugEnabled()) {
                    logger.debug("update CachedResourceData=" + childCopy.getIntId());
                }

                if (anyChange)
                    this.intIdToDataRegion.put(Integer.valueOf(childCopy.getIntId()), childCopy);
            }
        }
    }

    /**
     * Writes one record and its index entries: the data region, the UUID index, and the key index
     * when the record has a resource key. A null record is ignored.
     */
    private void addResourceInCache(CachedResourceData cachedata) {
        if (cachedata == null) {
            return;
        }
        if (logger.isDebugEnabled()) {
            logger.debug("update CachedResourceData=" + cachedata.getIntId());
        }
        this.intIdToDataRegion.put(Integer.valueOf(cachedata.getIntId()), cachedata);
        this.uuidToIntIdRegion.put(cachedata.getUuid(), Integer.valueOf(cachedata.getIntId()));
        if (cachedata.getResourceKey() != null)
            this.resourceKeyToIntIdRegion.put(cachedata.getResourceKey(), Integer.valueOf(cachedata.getIntId()));
        
    }

    /**
     * Replaces a cached record and brings the key index and the targets' inverse relations in line
     * with it. An id that is not cached is handed to the add path with overwrite on.
     */
    private void updateResourceInCache(CachedResourceData newData)  {
        CachedResourceData dataInCacheOrig = this.intIdToDataRegion.get(Integer.valueOf(newData.getIntId()));
        if (dataInCacheOrig == null) {
            logger.warn("update resource in cache, but there is no such resource found:" + newData.getIntId() + ", perform add");

            processAddCollectionInternal(Arrays.asList(new CachedResourceData[]{newData}), true);
            
            return;
        }
        CachedResourceData dataInCache = new CachedResourceData(dataInCacheOrig);
        // Inverse relations are built by this class from other resources' relations, so the cached
        // set is moved onto the incoming record before it replaces the old one.
        newData.setInverseRelations(dataInCache.getInverseRelationIds());
        if (logger.isDebugEnabled()) {
            logger.debug("update CachedResourceData=" + newData.getIntId());
        }
        // The new record must be stored before processInverseRelationsForNewRelations runs,
        // because that method reads the parent back from the region when it has to strip dangling
        // relations.
        this.intIdToDataRegion.put(Integer.valueOf(newData.getIntId()), newData);
        // The key index is moved when the keys differ or when they are equal but the resource
        // names differ, so that the stored key carries the current name.
        if ((!dataInCache.getResourceKey().equals(newData.getResourceKey())) || (!dataInCache.getResourceKey().isSameResourceName(newData.getResourceKey()))) {
            this.resourceKeyToIntIdRegion.remove(dataInCache.getResourceKey());
            this.resourceKeyToIntIdRegion.put(newData.getResourceKey(), Integer.valueOf(newData.getIntId()));
        }
        List<CachedRelationResourceId> newRelations = new ArrayList();
        List<CachedRelationResourceId> removeRelations = new ArrayList();
        // Only the difference between the old and new relation sets is applied to targets.
        // Unchanged relations cause no inverse writes.
        diffRelations(newData.getRelationIds(), dataInCache.getRelationIds(), newRelations, removeRelations);
        if (newRelations.size() > 0) {
            processInverseRelationsForNewRelations(newData.getIntId(), newRelations);
        }
        if (removeRelations.size() > 0)
            processInverseRelationsForRemovedRelations(newData.getIntId(), removeRelations);
    }

    /**
     * Fills the two output lists with the relation differences, using element equality through
     * CollectionUtils.subtract. For example, current {A,B} and previous {B,C} give added {A} and
     * removed {C}. A null on one side counts as empty, and both null adds nothing.
     */
    private static void diffRelations(Collection<CachedRelationResourceId> currentRelations, Collection<CachedRelationResourceId> prevRelations, List<CachedRelationResourceId> addedRelations, List<CachedRelationResourceId> removedRelations) {
        if ((currentRelations == null) && (prevRelations != null))
            removedRelations.addAll(prevRelations);
        else if ((currentRelations != null) && (prevRelations == null))
            addedRelations.addAll(currentRelations);
        else if ((currentRelations != null) && (prevRelations != null)) {
            addedRelations.addAll(CollectionUtils.subtract(currentRelations, prevRelations));

            removedRelations.addAll(CollectionUtils.subtract(prevRelations, currentRelations));
        }
    }

    /**
     * Convenience form for a single parent. It returns only the related UUIDs and an empty set
     * when the parent is unknown, unauthorized or has no matching relation.
     */
    public Set<UUID> getRelatedIds(UUID resourceId, String childRelationType, boolean authorize) {
        Set<UUID> retVal = new HashSet();
        Map<UUID, List<Pair<UUID, ResourceKey>>> children = getRelatedIds(Arrays.asList(new UUID[]{resourceId}), childRelationType, authorize);

        List<Pair<UUID, ResourceKey>> ids = (List) children.get(resourceId);
        if ((ids != null) && (!ids.isEmpty())) {
            for (Pair<UUID, ResourceKey> oneId : ids) {
                retVal.add((UUID) oneId.getfirst());
            }
        }
        return retVal;
    }

    /**
     * For each parent UUID, lists the related resources whose relation name equals
     * childRelationType, ignoring case, as UUID and key pairs. With authorize, both the parent and
     * each related resource must be in the allowed set.
     */
    public Map<UUID, List<Pair<UUID, ResourceKey>>> getRelatedIds(Collection<UUID> parents, String childRelationType, boolean authorize) {
        Map<UUID, List<Pair<UUID, ResourceKey>>> retVal = new HashMap(parents.size());
        Set<Integer> allowedResources = null;
        if (authorize) {
            allowedResources = UserSessionUtils.getAllAllowedResources();
        }
        for (UUID parent : parents) {
            CachedResourceData data = getCachedResourceData(parent, false);
            if (data == null) {
                continue;
            }

            Collection<CachedRelationResourceId> relationIds = data.getRelationIds();
            // Parents that are unknown, have no relations or are not allowed get no map entry at
            // all. A parent whose relations all fail the filters gets an empty list instead.
            if ((relationIds.isEmpty()) || ((allowedResources != null) && (!allowedResources.contains(Integer.valueOf(data.getIntId()))))) {
                continue;
            }

            List<Pair<UUID, ResourceKey>> children = new ArrayList(relationIds.size());
            for (CachedRelationResourceId one : relationIds) {
                if ((one.relation.equalsIgnoreCase(childRelationType)) && ((allowedResources == null) || (allowedResources.contains(Integer.valueOf(data.getIntId()))))) {
                    CachedResourceData childData = this.intIdToDataRegion.get(Integer.valueOf(one.resourceId));
                    // Targets missing from the data region are dropped without logging, so a
                    // dangling relation never yields a pair with null values.
                    if ((childData != null) && ((!authorize) || (allowedResources == null) || (allowedResources.contains(Integer.valueOf(childData.getIntId())))))
                        children.add(new Pair(childData.getUuid(), childData.getResourceKey()));
                }
            }
            retVal.put(parent, children);
        }

        return retVal;
    }

    /**
     * Mirror of getRelatedIds: reads each child's inverse relations and returns the parents linked
     * by parentRelationType, ignoring case, under the same authorization and empty-entry rules.
     */
    public Map<UUID, List<Pair<UUID, ResourceKey>>> getInverseRelatedIds(Collection<UUID> children, String parentRelationType, boolean authorize) {
        Map<UUID, List<Pair<UUID, ResourceKey>>> retVal = new HashMap(children.size());
        Set<Integer> allowedResources = null;
        if (authorize) {
            allowedResources = UserSessionUtils.getAllAllowedResources();
        }
        for (UUID childId : children) {
            CachedResourceData data = getCachedResourceData(childId, false);
            if (data == null) {
                continue;
            }
            Collection<CachedRelationResourceId> inverseRelIds = data.getInverseRelationIds();
            if ((inverseRelIds.isEmpty()) || ((allowedResources != null) && (!allowedResources.contains(Integer.valueOf(data.getIntId()))))) {
                continue;
            }
            List<Pair<UUID, ResourceKey>> parentList = new ArrayList(inverseRelIds.size());
            for (CachedRelationResourceId one : inverseRelIds) {
                if ((one.relation.equalsIgnoreCase(parentRelationType)) && ((allowedResources == null) || (allowedResources.contains(Integer.valueOf(data.getIntId()))))) {
                    CachedResourceData parentData = this.intIdToDataRegion.get(Integer.valueOf(one.resourceId));
                    if ((parentData != null) && ((!authorize) || (allowedResources == null) || (allowedResources.contains(Integer.valueOf(parentData.getIntId())))))
                        parentList.add(new Pair(parentData.getUuid(), parentData.getResourceKey()));
                }
            }
            retVal.put(childId, parentList);
        }

        return retVal;
    }

    /**
     * Single-child form of getInverseRelatedIds that returns parent UUIDs only.
     */
    public Set<UUID> getInverseRelatedIds(UUID resourceId, String parentRelationType, boolean authorize) {
        Set<UUID> retVal = new HashSet();
        Map<UUID, List<Pair<UUID, ResourceKey>>> children = getInverseRelatedIds(Arrays.asList(new UUID[]{resourceId}), parentRelationType, authorize);

        List<Pair<UUID, ResourceKey>> ids = (List) children.get(resourceId);
        if ((ids != null) && (!ids.isEmpty())) {
            for (Pair<UUID, ResourceKey> oneId : ids) {
                retVal.add((UUID) oneId.getfirst());
            }
        }
        return retVal;
    }

    /**
     * Finds adapter-instance ids referenced by cached resources that are not themselves cached
     * resources, removes those adapters from each resource, and reports them. For example,
     * resource 10 with adapters {3,4}, neither cached, is rewritten without 3 and then without 4,
     * and the result is {3:[uuid of 10], 4:[uuid of 10]}.
     */
    private Map<Integer, List<String>> checkForNonExistingAI() {
        Map<Integer, List<String>> retVal = new HashMap();
        // Key and entry snapshots are taken first because the loop writes back into the region it
        // is scanning.
        Set<Integer> allResourceIds = new HashSet(this.intIdToDataRegion.keySet());
        Map<Integer, CachedResourceData> intIdToDataRegionCopy = new HashMap(this.intIdToDataRegion);

        for (Map.Entry<Integer, CachedResourceData> oneEntry : intIdToDataRegionCopy.entrySet()) {
            Integer resourceId = oneEntry.getKey();
            CachedResourceData resource = oneEntry.getValue();
            String resourceUUID = resource.getUuid().toString();
            Set<Integer> aiSet = resource.getAiIds();
            if ((aiSet == null) || (aiSet.size() <= 0)) {
                continue;
            }
            for (Integer ai : aiSet) {
                if (allResourceIds.contains(ai)) {
                    continue;
                }

                logger.warn("AI:" + ai + " exists in resource:" + resourceId + ", but it does not exist in db, remove it");
                CachedResourceData newData = new CachedResourceData(resource);
                newData.removeAdapter(ai.intValue());
                if (logger.isDebugEnabled()) {
                    logger.debug("update CachedResourceData=" + resourceId);
                }
                this.intIdToDataRegion.put(resourceId, newData);
                // The loop continues from the rewritten record, so a second missing adapter on the
                // same resource is removed on top of the first removal instead of undoing it.
                resource = newData;
                List<String> resourcesOfThisAI = (List) retVal.get(ai);
                if (resourcesOfThisAI == null) {
                    resourcesOfThisAI = new ArrayList();
                    retVal.put(ai, resourcesOfThisAI);
                }
                resourcesOfThisAI.add(resourceUUID);
            }
        }

        return retVal;
    }

    /**
     * Load path used by initCacheFromDB. It removes duplicate UUIDs, skips deleted records, stores
     * metric ids, adds the rest, and then records dangling relations and missing adapters in
     * issuesContext, replacing those two maps.
     */
    public void processAddCollectionWithDBCheck(Collection<ResourceData> newResources, boolean overWrite, DBIntegrityIssues issuesContext) {
        logger.info("processAddCollection, resource count:" + newResources.size() + ", " + "overWrite = " + overWrite);

        List<CachedResourceData> newCachedResourceData = new ArrayList(newResources.size());
        Set<String> uuidSet = new HashSet();
        for (ResourceData one : newResources) {
            String resourceId = one.getId().getUUID();
            // The first record seen for a UUID wins. Any later record with the same UUID is
            // dropped and reported, even when the first one was skipped as deleted.
            if (uuidSet.contains(resourceId)) {
                logger.warn("resource with uuid:" + resourceId + " has 2 copies in db. remove one");

                issuesContext.duplicateResources.add(resourceId);
            } else {
                uuidSet.add(resourceId);

                // Records flagged RESOURCE_STATE_DELETE are not cached at all, and their metric
                // ids are not stored either.
                if (one.getFlag() == CommonConstants.ResourceFlagEnum.RESOURCE_STATE_DELETE) {
                    continue;
                }
                newCachedResourceData.add(new CachedResourceData(one));

                // Metric ids are written directly, outside the transaction used for the resource
                // records, so they stay in the region even if that transaction fails.
                Set<Integer> metrics = one.getMetricKeyIds();
                if ((metrics != null) && (metrics.size() > 0)) {
                    int[] metricsArray = convertToArray(metrics);
                    this.intIdToMetricsRegion.put(one.getId().getInternalId(), metricsArray);
                }
            }
        }
        issuesContext.danglingRelationsMap = processAddCollectionInternal(newCachedResourceData, overWrite);
        // The missing-adapter scan runs after the add so that adapter instances loaded in the same
        // batch count as existing.
        issuesContext.danglingAIsMap = checkForNonExistingAI();
    }

    /**
     * Same as the checked variant without duplicate detection or integrity reporting. With
     * duplicate UUIDs, the later record overwrites the earlier one in the regions.
     */
    public void processAddCollection(Collection<ResourceData> newResources, boolean overWrite) {
        logger.info("processAddCollection, resource count:" + newResources.size() + ", " + "overWrite = " + overWrite);

        List<CachedResourceData> newCachedResourceData = new ArrayList(newResources.size());
        for (ResourceData one : newResources) {
            if (one.getFlag() == CommonConstants.ResourceFlagEnum.RESOURCE_STATE_DELETE) {
                continue;
            }
            newCachedResourceData.add(new CachedResourceData(one));

            Set<Integer> metrics = one.getMetricKeyIds();
            if ((metrics != null) && (metrics.size() > 0)) {
                int[] metricsArray = convertToArray(metrics);
                this.intIdToMetricsRegion.put(one.getId().getInternalId(), metricsArray);
            }
        }
        processAddCollectionInternal(newCachedResourceData, overWrite);
    }

    /**
     * Packs the non-null values of a set into an int array and returns null when the set is null,
     * empty or all null. For example, {3, null, 7} fills two of three slots, so Arrays.copyOf
     * trims the result to [3, 7].
     */
    private static int[] convertToArray(Set<Integer> metrics) {
        if ((metrics == null) || (metrics.size() == 0)) {
            return null;
        }

        int[] retVal = new int[metrics.size()];
        int pos = 0;
        for (Integer metric : metrics) {
            if (metric == null) {
                continue;
            }

            retVal[(pos++)] = metric.intValue();
        }

        if (pos == 0) {
            return null;
        }

        if (metrics.size() != pos) {
            return Arrays.copyOf(retVal, pos);
        }

        return retVal;
    }

    /**
     * Inverse of convertToArray. A null or empty array gives null rather than an empty set, which
     * callers such as getResourceMetrics treat as no metrics.
     */
    private static Set<Integer> convertToSet(int[] metrics) {
        if ((metrics == null) || (metrics.length == 0)) {
            return null;
        }

        Set<Integer> retVal = new HashSet(metrics.length);
        for (int metric : metrics) {
            retVal.add(Integer.valueOf(metric));
        }

        return retVal;
    }

    /**
     * Adds records in two passes inside one Geode transaction call and returns dangling relations
     * by parent document id. All records are stored before any inverse relation is added, so a
     * parent listed before its child in the same batch still resolves.
     */
    private Map<XDBDocumentID, List<CachedRelationResourceId>> processAddCollectionInternal(final Collection<CachedResourceData> newCachedResourceData, final boolean overWrite) {
        final Map<XDBDocumentID, List<CachedRelationResourceId>> danglingRelationsMap = new HashMap();
        CallableVoid stmt = new CallableVoid() {
            public void callVoid() {
                for (CachedResourceData one : newCachedResourceData) {
                    // With overWrite off, an id already cached keeps its stored record. The second
                    // pass still mirrors the relations of the incoming record, not those of the
                    // stored one.
                    if ((!overWrite) && (ResourceCache.this.intIdToDataRegion.containsKey(Integer.valueOf(one.getIntId())))) {
                        continue;
                    }
                    ResourceCache.this.addResourceInCache(one);
                }

                for (CachedResourceData cachedResource : newCachedResourceData) {
                    List<CachedRelationResourceId> danglingRelations = ResourceCache.this.processInverseRelationsForNewRelations(cachedResource.getIntId(), cachedResource.getRelationIds());

                    if (danglingRelations.isEmpty()) {
                        continue;
                    }
                    // The document id comes from the record itself. Records that give none are
                    // left out of the dangling map, although their dangling relations were still
                    // stripped.
                    XDBDocumentID parentId = cachedResource.getDocId();
                    if (parentId == null) {
                        continue;
                    }
                    danglingRelationsMap.put(parentId, danglingRelations);
                }
            }
        };
        PersistenceService.executeInGemfireTransaction(stmt, this.gemfireCache);
        return danglingRelationsMap;
    }

    /**
     * Single-record add that always overwrites, and also stores the record's metric ids.
     */
    public void processAdd(ResourceData newResource) {
        processAddCollection(Arrays.asList(new ResourceData[]{newResource}), true);
    }

    /**
     * Removes resources by document id in one transaction, cleans every remaining record's
     * relations, inverse relations and adapter links that point at them, and then drops their
     * metric arrays in a second transaction.
     */
    public void processDelete(final Collection<XDBDocumentID> ids) {
        if ((ids == null) || (ids.isEmpty())) {
            return;
        }

        CallableVoid stmt = new CallableVoid() {
            public void callVoid() {
                // Only ids actually found in the data region enter this map, so the cleanup scan
                // below ignores ids that were not cached.
                Map<Integer, CommonConstants.ResourceKindType> intIdKindTypes = new HashMap();

                for (XDBDocumentID one : ids) {
                    Integer oneInternalId = one.getInternalId();
                    CachedResourceData data = ResourceCache.this.intIdToDataRegion.get(oneInternalId);
                    if (data == null) {
                        ResourceCache.logger.warn("resource:" + oneInternalId + " does not exist in " + "INTID_TO_RESOURCE_REGION");

                        continue;
                    }
                    ResourceCache.this.intIdToDataRegion.remove(oneInternalId);
                    // The UUID entry is removed using the UUID from the supplied document id, not
                    // the one stored in the cached record, so the two must agree for the index to
                    // be cleared.
                    ResourceCache.this.uuidToIntIdRegion.remove(UUID.fromString(one.getUUID()));
                    intIdKindTypes.put(oneInternalId, data.getResourceKindType());

                    ResourceKey key = data.getResourceKey();
                    if (key == null) {
                        continue;
                    }
                    ResourceCache.this.resourceKeyToIntIdRegion.remove(key);
                }

                // A full scan of the remaining records, so one delete call costs time proportional
                // to the cache size however few ids are given.
                for (CachedResourceData data : ResourceCache.this.intIdToDataRegion.values()) {
                    CachedResourceData copyData = null;

                    if ((data.getInverseRelationIds().size() > 0) && (data.matchInverseRelationIds(intIdKindTypes.keySet()))) {
                        copyData = new CachedResourceData(data);

                        copyData.removeInverseRelationIds(intIdKindTypes.keySet());
                    }

                    if ((data.getRelationIds().size() > 0) && (data.matchRelationIds(intIdKindTypes.keySet()))) {
                        if (copyData == null) {
                            copyData = new CachedResourceData(data);
                        }

                        copyData.removeRelationIds(intIdKindTypes.keySet());
                    }

                    for (Map.Entry<Integer, CommonConstants.ResourceKindType> intIdKindType : intIdKindTypes.entrySet()) {
                        CommonConstants.ResourceKindType resKndType = intIdKindType.getValue();
                        // Adapter links are removed only for deleted ids whose kind was
                        // ADAPTER_INSTANCE, and only from records that have adapter states.
                        if ((resKndType != CommonConstants.ResourceKindType.ADAPTER_INSTANCE) || (data.aiStates == null) || (data.aiStates.length <= 0)) {
                            continue;
                        }

                        Integer aiIntId = intIdKindType.getKey();

                        boolean containsAdapterInstId = data.isMonitoredByAdapterInstance(aiIntId.intValue());

                        if (containsAdapterInstId) {
                            if (copyData == null) {
                                copyData = new CachedResourceData(data);
                            }
                            copyData.removeAdapter(aiIntId.intValue());
                        }
                    }

                    // At most one new record per resource is written, holding all three kinds of
                    // removal together, and unchanged records are not rewritten.
                    if (copyData != null) {
                        if (ResourceCache.logger.isDebugEnabled()) {
                            ResourceCache.logger.debug("update CachedResourceData=" + copyData.getIntId());
                        }

                        ResourceCache.this.intIdToDataRegion.put(Integer.valueOf(copyData.getIntId()), copyData);
                    }
                }
            }
        };
        PersistenceService.executeInGemfireTransaction(stmt, this.gemfireCache);

        // Metric arrays are removed for every supplied id, including ids that were not found in
        // the data region.
        CallableVoid deleteMetrics = new CallableVoid() {
            public void callVoid() {
                for (XDBDocumentID idToDelete : ids) {
                    Integer intId = idToDelete.getInternalId();
                    ResourceCache.this.intIdToMetricsRegion.remove(intId);
                }
            }
        };
        PersistenceService.executeInGemfireTransaction(deleteMetrics, this.gemfireCache);
    }

    /**
     * Stricter than ResourceKey.equals: the resource names and the non-identifying identifier
     * lists must also match. If either key is null the result is false, even when both are null.
     */
    static boolean areResourceKeysSame(ResourceKey key1, ResourceKey key2) {
        if ((key1 == null) || (key2 == null)) {
            return false;
        }

        if (key1.equals(key2)) {
            if (!StringUtils.equals(key1.getResourceName(), key2.getResourceName())) {
                return false;
            }

            List<ResourceIdentifier> key1Identifiers = key1.getNonIdentifyingIdentifiers();

            List<ResourceIdentifier> key2Identifiers = key2.getNonIdentifyingIdentifiers();

            return key1Identifiers == null ? key2Identifiers == null : key1Identifiers.equals(key2Identifiers);
        }

        return false;
    }

    /**
     * Compares metric ids while treating null and empty as the same. For example, null against an
     * empty array gives true, and {1,2} against [2,1] gives true because the array is turned into
     * a set first.
     */
    private static boolean areMetricIdsSame(Set<Integer> metricsOne, int[] metricsTwo) {
        if ((metricsOne == null) || (metricsOne.size() == 0)) {
            return (metricsTwo == null) || (metricsTwo.length == 0);
        }

        Set<Integer> metricsTwoInSet = convertToSet(metricsTwo);

        return metricsOne.equals(metricsTwoInSet);
    }

    /**
     * Refreshes one resource: rewrites or removes its metric array if the ids changed, then
     * replaces the cached record in a transaction unless nothing relevant differs.
     */
    public void processUpdate(ResourceData one) {
        Set<Integer> newMetricIds = one.getMetricKeyIds();
        int[] existingMetricIds = this.intIdToMetricsRegion.get(one.getId().getInternalId());

        // An empty or null new metric set removes the region entry instead of storing an empty
        // array, which keeps getMetrics returning null for such resources.
        if (!areMetricIdsSame(newMetricIds, existingMetricIds)) {
            if ((newMetricIds == null) || (newMetricIds.size() == 0)) {
                this.intIdToMetricsRegion.remove(one.getId().getInternalId());
            } else {
                int[] newMetricIdsInCache = convertToArray(newMetricIds);
                this.intIdToMetricsRegion.put(one.getId().getInternalId(), newMetricIdsInCache);
            }
        }

        final CachedResourceData newData = new CachedResourceData(one);
        CachedResourceData origData = getCachedResourceData(newData.getUuid(), false);

        // The skip needs both record equality and areResourceKeysSame, because a renamed resource
        // or changed non-identifying identifiers must still reach updateResourceInCache to move
        // the key index.
        if ((newData.equals(origData)) && (areResourceKeysSame(newData.getResourceKey(), origData.getResourceKey()))) {
            logger.debug("update does not affect CachedResourceData");

            return;
        }
        CallableVoid stmt = new CallableVoid() {
            public void callVoid() {
                ResourceCache.this.updateResourceInCache(newData);
            }
        };
        PersistenceService.executeInGemfireTransaction(stmt, this.gemfireCache);
    }

    /**
     * Converts the removed relations to their cached form and removes them from the resource
     * together with the mirrored inverse relations.
     */
    public void processRemoveRelations(XDBDocumentID resourceId, Collection<RelationResourceId> removedRelations) {
        List<CachedRelationResourceId> removeRelationsInCache = new ArrayList(removedRelations.size());

        for (RelationResourceId one : removedRelations) {
            removeRelationsInCache.add(new CachedRelationResourceId(one));
        }

        processRemoveRelations(resourceId.getInternalId().intValue(), removeRelationsInCache);
    }

    /**
     * Builds one REMOVE_RELATIONS operation for the parent and one REMOVE_INVERSE_RELATIONS
     * operation for each target that is still cached, then applies them in batches. An unknown
     * parent means nothing is done.
     */
    private void processRemoveRelations(int intId, List<CachedRelationResourceId> removeRelationsInCache) {
        if ((removeRelationsInCache == null) || (removeRelationsInCache.isEmpty())) {
            return;
        }

        XDBDocumentID id = getDocId(Integer.valueOf(intId));
        if (id == null) {
            logger.warn("resource id:" + intId + " does not exist.");

            return;
        }

        List<CacheUpdateOperation> operationsList = new ArrayList();
        CacheUpdateOperation op = new CacheUpdateOperation(CacheUpdateOperation.OperationType.REMOVE_RELATIONS, UUID.fromString(id.getUUID()), removeRelationsInCache);

        operationsList.add(op);

        // Targets that are no longer cached get no inverse operation, but the parent's relation to
        // them is still removed.
        for (CachedRelationResourceId oneChildRelation : removeRelationsInCache) {
            XDBDocumentID childId = getDocId(Integer.valueOf(oneChildRelation.resourceId));
            if (childId == null) {
                logger.warn("resource id:" + oneChildRelation.resourceId + " does not exist.");

                continue;
            }
            CachedRelationResourceId inverseRelation = createInverseRelationResourceId(intId, oneChildRelation);

            CacheUpdateOperation inverseAdd = new CacheUpdateOperation(CacheUpdateOperation.OperationType.REMOVE_INVERSE_RELATIONS, UUID.fromString(childId.getUUID()), Collections.singletonList(inverseRelation));

            operationsList.add(inverseAdd);
        }

        handleCachedResourceDataUpdates(operationsList);
    }

    /**
     * Converts each relation to its cached form and keeps the input order.
     */
    static List<CachedRelationResourceId> convert(List<RelationResourceId> in) {
        List<CachedRelationResourceId> newRelationsInCache = new ArrayList(in.size());

        for (RelationResourceId one : in) {
            newRelationsInCache.add(new CachedRelationResourceId(one));
        }

        return newRelationsInCache;
    }

    /**
     * Public alias that forwards to processAddRelations unchanged.
     */
    public void handleAddRelations(Map<XDBDocumentID, List<RelationResourceId>> newRelations) {
        processAddRelations(newRelations);
    }

    /**
     * Turns a map of new relations into ADD_RELATIONS operations for each source and
     * ADD_INVERSE_RELATIONS operations for each target, and applies them all through
     * handleCachedResourceDataUpdates. Entries with null or empty lists are skipped.
     */
    public void processAddRelations(Map<XDBDocumentID, List<RelationResourceId>> newRelationsMap) {
        List<CacheUpdateOperation> operationsList = new ArrayList();
        for (Map.Entry<XDBDocumentID, List<RelationResourceId>> entry : newRelationsMap.entrySet()) {
            if ((entry.getValue() == null) || (entry.getValue().isEmpty())) {
                continue;
            }
            CacheUpdateOperation op = new CacheUpdateOperation(CacheUpdateOperation.OperationType.ADD_RELATIONS, UUID.fromString(entry.getKey().getUUID()), convert((List) entry.getValue()));

            operationsList.add(op);

            // Unlike the integer-id variant, target existence is not checked here. An unknown
            // target UUID is logged and skipped later by CacheUpdateAction.
            for (RelationResourceId oneChildRelation : entry.getValue()) {
                CachedRelationResourceId inverseRelation = createInverseRelationResourceId(entry.getKey().getInternalId().intValue(), new CachedRelationResourceId(oneChildRelation));

                CacheUpdateOperation inverseAdd = new CacheUpdateOperation(CacheUpdateOperation.OperationType.ADD_INVERSE_RELATIONS, UUID.fromString(oneChildRelation.getResourceId().getUUID()), Collections.singletonList(inverseRelation));

                operationsList.add(inverseAdd);
            }
        }

        handleCachedResourceDataUpdates(operationsList);
    }

    /**
     * Single-resource form. Null or empty lists return before any work.
     */
    public void processAddRelations(XDBDocumentID resourceId, List<RelationResourceId> newRelations) {
        if ((newRelations == null) || (newRelations.isEmpty())) {
            return;
        }
        processAddRelations(Collections.singletonMap(resourceId, newRelations));
    }

    /**
     * Integer-id variant for relations already in cached form. It checks that the parent and each
     * target are cached before building operations, the same way processRemoveRelations does.
     */
    private void processAddRelations(Integer intId, List<CachedRelationResourceId> newRelationsInCache) {
        if ((newRelationsInCache == null) || (newRelationsInCache.isEmpty())) {
            return;
        }

        XDBDocumentID id = getDocId(intId);
        if (id == null) {
            logger.warn("resource id:" + intId + " does not exist.");

            return;
        }

        List<CacheUpdateOperation> operationsList = new ArrayList();
        CacheUpdateOperation op = new CacheUpdateOperation(CacheUpdateOperation.OperationType.ADD_RELATIONS, UUID.fromString(id.getUUID()), newRelationsInCache);

        operationsList.add(op);

        for (CachedRelationResourceId oneChildRelation : newRelationsInCache) {
            XDBDocumentID childId = getDocId(Integer.valueOf(oneChildRelation.resourceId));
            if (childId == null) {
                logger.warn("resource id:" + oneChildRelation.resourceId + " does not exist.");

                continue;
            }
            CachedRelationResourceId inverseRelation = createInverseRelationResourceId(intId, oneChildRelation);

            CacheUpdateOperation inverseAdd = new CacheUpdateOperation(CacheUpdateOperation.OperationType.ADD_INVERSE_RELATIONS, UUID.fromString(childId.getUUID()), Collections.singletonList(inverseRelation));

            operationsList.add(inverseAdd);
        }

        handleCachedResourceDataUpdates(operationsList);
    }

    /**
     * Makes the cached relations of a resource equal to the given collection by adding what is new
     * and removing what is gone. A null collection leaves the resource unchanged, while an empty
     * one removes every relation.
     */
    public void processSetRelations(XDBDocumentID resourceId, Collection<RelationResourceId> relations) {
        if (relations == null) {
            return;
        }
        int intId = resourceId.getInternalId().intValue();
        CachedResourceData data = this.intIdToDataRegion.get(Integer.valueOf(intId));

        if (data == null) {
            if (logger.isWarnEnabled()) {
                logger.warn("no resource :" + resourceId + " exists in " + "INTID_TO_RESOURCE_REGION");
            }

            return;
        }

        Collection<CachedRelationResourceId> cachedRelations = data.getRelationIds();
        List<CachedRelationResourceId> newCachedRelations = new ArrayList(relations.size());

        for (RelationResourceId one : relations) {
            newCachedRelations.add(new CachedRelationResourceId(one));
        }

        // With no cached relations everything is an addition, so the full list goes through the
        // public add path.
        if ((cachedRelations == null) || (cachedRelations.size() == 0)) {
            processAddRelations(resourceId, new ArrayList(relations));

            return;
        }

        // Set differences decide the work. For example, cached {A,B} and requested {B,C} add C and
        // then remove A, each in its own batch of operations.
        Collection<CachedRelationResourceId> tmpRelations = CollectionUtils.subtract(newCachedRelations, cachedRelations);
        if (tmpRelations.size() > 0) {
            processAddRelations(resourceId.getInternalId(), new ArrayList(tmpRelations));
        }

        tmpRelations = CollectionUtils.subtract(cachedRelations, newCachedRelations);
        if (tmpRelations.size() > 0) {
            processRemoveRelations(resourceId.getInternalId().intValue(), new ArrayList(tmpRelations));
        }
    }

    /**
     * Text dump of the UUID, data and key regions for diagnostics. Other names are ignored.
     * Entries are appended with no separator between them.
     */
    public String printCache(Set<String> regionNames) {
        if ((regionNames == null) || (regionNames.size() <= 0)) {
            return "";
        }
        // Only the first element the set's iterator returns is tested for "all". When it matches,
        // all region names are added to the caller's set, so that set must be mutable.
        if (regionNames.iterator().next().equalsIgnoreCase("all")) {
            regionNames.addAll(CacheRegionNames.allRegions);
        }

        StringBuilder builder = new StringBuilder();

        for (String name : regionNames) {
            if (name.equalsIgnoreCase("INTID_TO_RESOURCE_REGION")) {
                builder.append("cache content:");
                builder.append(name + System.getProperty("line.separator"));

                for (Map.Entry<Integer, CachedResourceData> entry : this.intIdToDataRegion.entrySet())
                    builder.append(entry.getKey() + ", " + entry.getValue());
            } else if (name.equalsIgnoreCase("UUID_TO_INTID_REGION")) {
                builder.append("cache content:");
                builder.append(name + System.getProperty("line.separator"));

                for (Map.Entry<UUID, Integer> entry : this.uuidToIntIdRegion.entrySet())
                    builder.append(entry.getKey() + ", " + entry.getValue());
            }
            else if (name.equalsIgnoreCase("RESOURCEKEY_TO_INTID_REGION")) {
                builder.append("cache content:");
                builder.append(name + System.getProperty("line.separator"));

                for (Map.Entry<ResourceKey, Integer> entry : this.resourceKeyToIntIdRegion.entrySet()) {
                    builder.append(entry.getKey() + ", " + entry.getValue());
                }
            }
        }

        return builder.toString();
    }

    /**
     * Appends each requested record's text, or a not-found line for ids missing from the data
     * region. No authorization is applied.
     */
    public String printResources(Collection<Integer> resourceIds) {
        StringBuilder builder = new StringBuilder();

        for (Integer resourceId : resourceIds) {
            CachedResourceData data = this.intIdToDataRegion.get(resourceId);
            if (data == null) {
                builder.append("cannot find resource:" + resourceId + " in cache");
            } else {
                builder.append(data);
            }
        }
        return builder.toString();
    }

    /**
     * Clears all five regions, metrics included, and unlike reset does not check for null, so
     * createRegion must have run first.
     */
    public void purgeAllCaches() {
        this.intIdToDataRegion.clear();
        this.uuidToIntIdRegion.clear();
        this.resourceKeyToIntIdRegion.clear();
        this.intIdToMetricsRegion.clear();
        this.cacheFirstLoadingStatusRegion.clear();
    }

    public void setGemfireCache(Cache gemfireCache) {
        this.gemfireCache = gemfireCache;
    }

    public XDBDocumentID getDocIdFromResourceUUID(String resourceUUID, boolean authorizeUser) {
        return getDocIdFromResourceUUID(UUID.fromString(resourceUUID), authorizeUser);
    }

    /**
     * Resolves a UUID to a document id and returns null when the UUID is unknown or, with
     * authorizeUser, when the current user may not access that internal id.
     */
    public XDBDocumentID getDocIdFromResourceUUID(UUID resourceUUID, boolean authorizeUser) {
        XDBDocumentID docId = getDocId(resourceUUID);
        if ((authorizeUser) && (docId != null) && (!UserSessionUtils.checkIfCurrentUserHasAccessToResource(docId.getInternalId().intValue())))
            return null;
        return docId;
    }

    /**
     * Same as the UUID form but starting from an integer id. Denied access is also logged as a
     * warning.
     */
    public XDBDocumentID getDocIdFromResourceIntId(Integer resourceIntId, boolean authorizeUser) {
        XDBDocumentID docId = getDocId(resourceIntId);
        if ((authorizeUser) && (docId != null) && (!UserSessionUtils.checkIfCurrentUserHasAccessToResource(docId.getInternalId().intValue()))) {
            logger.warn("returning null as user is not authorized for " + resourceIntId);
            return null;
        }
        return docId;
    }

    /**
     * Resolves through the key index and then the data region, applying the same access check as
     * the UUID form.
     */
    public XDBDocumentID getDocIdFromResourceKey(ResourceKey resKey, boolean authorizeUser) {
        XDBDocumentID docId = getDocId(resKey);
        if ((authorizeUser) && (docId != null) && (!UserSessionUtils.checkIfCurrentUserHasAccessToResource(docId.getInternalId().intValue())))
            return null;
        return docId;
    }

    /**
     * Key-index lookup. A miss is normal for a resource that has not been stored yet, so it is
     * logged only at debug level, while a hit that fails the access check returns null.
     */
    public Integer getIntIdFromResourceKey(ResourceKey resKey, boolean authorizeUser) {
        Integer intId = this.resourceKeyToIntIdRegion.get(resKey);
        if (intId != null) {
            if ((authorizeUser) && (intId != null) && (!UserSessionUtils.checkIfCurrentUserHasAccessToResource(intId.intValue())))
                return null;
        }
        else if (logger.isDebugEnabled()) {
            logger.debug("resource:" + resKey + " does not exist in " + "RESOURCEKEY_TO_INTID_REGION" + ", this could be a new resource");

            logger.debug("stack trace:" + ExceptionUtils.getFullStackTrace(new Throwable()));
        }

        return intId;
    }

    /**
     * Returns the cached key for a document id. Null comes back for a null id, a denied id or an
     * id missing from the data region.
     */
    public ResourceKey getResourceKeyFromDocId(XDBDocumentID docId, boolean authorizeUser) {
        if (docId == null) {
            if (logger.isDebugEnabled()) {
                logger.debug("input docId is null");
            }
            return null;
        }

        if ((authorizeUser) && (!UserSessionUtils.checkIfCurrentUserHasAccessToResource(docId.getInternalId().intValue()))) {
            return null;
        }

        CachedResourceData data = this.intIdToDataRegion.get(docId.getInternalId());

        if (data == null) {
            return null;
        }
        return data.getResourceKey();
    }

    /**
     * The access check runs before the lookup, and a null id skips the check and then reads the
     * region with a null key.
     */
    public UUID getUUIDFromResourceIntId(Integer resIntId, boolean authorizeUser) {
        if ((authorizeUser) && (resIntId != null) && (!UserSessionUtils.checkIfCurrentUserHasAccessToResource(resIntId.intValue())))
            return null;
        CachedResourceData data = this.intIdToDataRegion.get(resIntId);
        if (data != null)
            return data.getUuid();
        return null;
    }

    /**
     * Related integer ids are turned into document ids, and ids that are no longer cached are left
     * out.
     */
    public List<XDBDocumentID> getRelatedDocuments(XDBDocumentID currDocId, String relation, boolean onlyActiveStates, boolean authorizeUser) {
        List<Integer> relatedIntIds = getRelatedIntIds(currDocId.getInternalId(), relation, onlyActiveStates, authorizeUser);

        return getDocIdsByIntIds(relatedIntIds);
    }

    public List<XDBDocumentID> getRelatedDocuments(CachedResourceData cacheData, String relation, boolean onlyActiveStates, boolean authorizeUser) {
        List<Integer> relatedIntIds = getRelatedIntIds(cacheData, relation, onlyActiveStates, authorizeUser);

        return getDocIdsByIntIds(relatedIntIds);
    }

    /**
     * Maps integer ids to document ids in order and silently skips ids that getDocId cannot
     * resolve.
     */
    private List<XDBDocumentID> getDocIdsByIntIds(List<Integer> intIds) {
        if ((intIds == null) || (intIds.isEmpty())) {
            return Collections.emptyList();
        }

        List<XDBDocumentID> retVal = new ArrayList(intIds.size());

        for (Integer relatedId : intIds) {
            XDBDocumentID docId = getDocId(relatedId);
            if (docId != null) {
                retVal.add(docId);
            }
        }

        return retVal;
    }

    /**
     * An unknown or null id gives an empty list instead of an error.
     */
    public List<Integer> getRelatedIntIds(Integer currId, String relation, boolean onlyActiveStates, boolean authorizeUser) {
        if (currId == null) {
            return Collections.emptyList();
        }

        CachedResourceData cacheData = this.intIdToDataRegion.get(currId);

        if (cacheData == null) {
            return Collections.emptyList();
        }

        return getRelatedIntIds(cacheData, relation, onlyActiveStates, authorizeUser);
    }

    /**
     * Works on a record the caller already holds, so no region read for the source is needed.
     */
    public List<Integer> getRelatedIntIds(CachedResourceData cacheData, String relation, boolean onlyActiveStates, boolean authorizeUser) {
        Collection<CachedRelationResourceId> relationIds = cacheData.getRelationIds();
        if (relationIds.isEmpty()) {
            return Collections.emptyList();
        }
        return getRelatedIds(relationIds, relation, onlyActiveStates, authorizeUser);
    }

    /**
     * Starts from the document's inverse relations, that is the resources that point at it, and
     * applies the same relation, state and access filters as the forward form.
     */
    public List<XDBDocumentID> getInverseRelatedDocuments(XDBDocumentID currDocId, String relation, boolean onlyActiveStates, boolean authorizeUser) {
        CachedResourceData cacheData = this.intIdToDataRegion.get(currDocId.getInternalId());
        if (cacheData == null) {
            return Collections.emptyList();
        }
        return getInverseRelatedDocuments(cacheData, relation, onlyActiveStates, authorizeUser);
    }

    public List<XDBDocumentID> getInverseRelatedDocuments(CachedResourceData cacheData, String relation, boolean onlyActiveStates, boolean authorizeUser) {
        Collection<CachedRelationResourceId> inverseRelIds = cacheData.getInverseRelationIds();
        if (inverseRelIds.isEmpty()) {
            return Collections.emptyList();
        }
        List<Integer> inverseRelationIds = getRelatedIds(inverseRelIds, relation, onlyActiveStates, authorizeUser);

        return getDocIdsByIntIds(inverseRelationIds);
    }

    /**
     * Filters relation entries by name, ignoring case, and optionally by target activity, then
     * optionally by the current user's allowed ids. Order follows the relation collection.
     */
    private List<Integer> getRelatedIds(Collection<CachedRelationResourceId> relationResources, String relation, boolean onlyActiveStates, boolean authorizeUser) {
        assert (relationResources != null);

        List<Integer> retVal = new ArrayList();
        for (CachedRelationResourceId one : relationResources) {
            boolean load = true;

            // With onlyActiveStates, a target counts only if at least one of its adapter states is
            // active according to ResourceStateEnum.isActiveState. A target that is not cached, or
            // has no states, is excluded, while without the flag it is kept.
            if (onlyActiveStates) {
                load = false;
                CachedResourceData res = this.intIdToDataRegion.get(Integer.valueOf(one.resourceId));
                if ((res != null) && (res.aiStates != null)) {
                    for (int i = 0; i < res.aiStates.length; i++) {
                        int aiId = CachedResourceData.getAIId(res.aiStates[i]);
                        if (CommonConstants.ResourceStateEnum.isActiveState(res.getTransientState(aiId)))

                        {
                            load = true;
                            break;
                        }
                    }
                }
            }

            if ((!load) || (!one.relation.equalsIgnoreCase(relation)))
                continue;
            retVal.add(Integer.valueOf(one.resourceId));
        }

        // Authorization runs last, on the already filtered list. A null allowed set keeps
        // everything.
        if (authorizeUser) {
            retVal = getAuthorizedIntIdList(retVal);
        }

        return retVal;
    }

    /**
     * Keeps the ids whose cached record has at least one active adapter state, using the same test
     * as getRelatedIds. Unknown ids are dropped.
     */
    public Set<Integer> getActiveResourceIdsFromSet(Set<Integer> targetIds) {
        Set<Integer> setToReturn = new HashSet();

        for (Integer id : targetIds) {
            boolean active = false;
            CachedResourceData res = this.intIdToDataRegion.get(id);
            if ((res != null) && (res.aiStates != null)) {
                for (int i = 0; i < res.aiStates.length; i++) {
                    int aiId = CachedResourceData.getAIId(res.aiStates[i]);
                    if (CommonConstants.ResourceStateEnum.isActiveState(res.getTransientState(aiId)))

                    {
                        active = true;
                        break;
                    }
                }
            }

            if (active) {
                setToReturn.add(id);
            }
        }

        return setToReturn;
    }

    /**
     * Linear scan for records monitored by the given adapter instance whose resource name starts
     * with the prefix. The match is case-sensitive, and records with a null name never match.
     */
    public List<CachedResourceData> searchCachedDataByAdapter(int aiId, String prefix) {
        List<CachedResourceData> retVal = new ArrayList();
        for (CachedResourceData data : this.intIdToDataRegion.values()) {
            if (!data.isMonitoredByAdapterInstance(aiId)) {
                continue;
            }
            String resourceName = data.getResourceKey().getResourceName();
            if ((resourceName != null) && (resourceName.startsWith(prefix))) {
                retVal.add(data);
            }
        }
        return retVal;
    }

    /**
     * Like getRelatedDocuments but with no relation-name or state filter: every relation target
     * that is still cached is returned, then optionally filtered for access.
     */
    public List<XDBDocumentID> getAllRelatedDocuments(XDBDocumentID currDocId, boolean authorizeUser) {
        CachedResourceData cacheData = this.intIdToDataRegion.get(currDocId.getInternalId());
        if (cacheData == null) {
            return Collections.emptyList();
        }
        Collection<CachedRelationResourceId> relIds = cacheData.getRelationIds();
        if (relIds.isEmpty()) {
            return Collections.emptyList();
        }
        List<XDBDocumentID> retVal = new ArrayList();

        for (CachedRelationResourceId one : relIds) {
            XDBDocumentID id = getDocId(Integer.valueOf(one.resourceId));
            if (id != null) {
                retVal.add(id);
            }
        }

        if (authorizeUser) {
            retVal = getAuthorizedDocIdList(retVal);
        }
        return retVal;
    }

    /**
     * Returns every cached source that points at this document, with the same filtering rules as
     * getAllRelatedDocuments.
     */
    public List<XDBDocumentID> getAllInverseRelatedDocuments(XDBDocumentID currDocId, boolean authorizeUser) {
        CachedResourceData cacheData = this.intIdToDataRegion.get(currDocId.getInternalId());
        if (cacheData == null) {
            return Collections.emptyList();
        }
        Collection<CachedRelationResourceId> inverseRelIds = cacheData.getInverseRelationIds();
        if (inverseRelIds.isEmpty()) {
            return Collections.emptyList();
        }
        List<XDBDocumentID> retVal = new ArrayList();

        for (CachedRelationResourceId one : inverseRelIds) {
            XDBDocumentID id = getDocId(Integer.valueOf(one.resourceId));
            if (id != null) {
                retVal.add(id);
            }
        }

        if (authorizeUser) {
            retVal = getAuthorizedDocIdList(retVal);
        }
        return retVal;
    }

    public ResourceKey getResourceKeyFromResourceUUID(String resourceUUID, boolean authorizeUser) {
        return getResourceKeyFromResourceUUID(UUID.fromString(resourceUUID), authorizeUser);
    }

    /**
     * Resolves through both regions. A UUID mapped in the index but missing from the data region
     * is logged as an error, because the two regions should hold the same ids.
     */
    public ResourceKey getResourceKeyFromResourceUUID(UUID resourceUUID, boolean authorizeUser) {
        Integer intId = this.uuidToIntIdRegion.get(resourceUUID);
        if (intId == null) {
            return null;
        }

        if ((authorizeUser) && (!UserSessionUtils.checkIfCurrentUserHasAccessToResource(intId.intValue())))
            return null;
        CachedResourceData data = this.intIdToDataRegion.get(intId);

        if (data == null) {
            logger.error("resource id:" + intId + " in " + "UUID_TO_INTID_REGION" + ", but not found in " + "INTID_TO_RESOURCE_REGION");
            return null;
        }

        return data.getResourceKey();
    }

    /**
     * The access check unboxes resIntId, so a null id is only accepted when authorizeUser is
     * false.
     */
    public CachedResourceData getResourceDataFromResourceIntID(Integer resIntId, boolean authorizeUser) {
        if ((authorizeUser) && (!UserSessionUtils.checkIfCurrentUserHasAccessToResource(resIntId.intValue())))
            return null;
        CachedResourceData retVal = this.intIdToDataRegion.get(resIntId);

        if (retVal == null) {
            logger.warn("cannot get CachedResourceData for id:" + resIntId + " from region:" + "INTID_TO_RESOURCE_REGION");

            logger.warn("stack trace:" + ExceptionUtils.getFullStackTrace(new Throwable()));
        }

        return retVal;
    }

    /**
     * A search entry matches when its UUID, if given, equals the record's UUID string and its
     * resource key, if given, passes matchResourceKey. An entry with neither field matches every
     * record.
     */
    private static boolean matchesSearchKey(ResourceKey key, String uuidInEntry, ResourceKeyUuid searchKey, Pattern pattern) {
        boolean match = true;
        if (searchKey.resourceUuid != null) {
            String uuidInKey = searchKey.resourceUuid.toString();
            if (uuidInEntry.equals(uuidInKey))
                match = true;
            else
                match = false;
        }
        if ((match) && (searchKey.resourceKey != null)) {
            match = matchResourceKey(key, searchKey.resourceKey, pattern);
        }

        return match;
    }

    /**
     * Each search field that is set must match. The name uses a full regex match when a pattern
     * was compiled and a case-insensitive substring test otherwise. Resource kind and adapter kind
     * use case-insensitive equality, and the identifiers are checked through matchIdentifier.
     */
    private static boolean matchResourceKey(ResourceKey key, com.integrien.alive.common.adapter3.ResourceKey searchKey, Pattern pattern) {
        boolean match = true;

        String resourceName = searchKey.getResourceName();
        if (resourceName != null) {
            String sourceResourceName = key.getResourceName();
            // With a pattern, a record without a name fails. Without a pattern, a record without a
            // name passes the name test, because match stays true.
            if (pattern != null) {
                if (sourceResourceName != null) {
                    Matcher matcher = pattern.matcher(sourceResourceName);
                    match = matcher.matches();
                } else {
                    match = false;
                }
            } else if (sourceResourceName != null) {
                String searchString = resourceName.toLowerCase();
                match = sourceResourceName.toLowerCase().contains(searchString);
            }
        }

        if ((match) && (searchKey.getResourceKind() != null)) {
            String searchString = searchKey.getResourceKind();
            match = key.getResourceKind().equalsIgnoreCase(searchString);
        }
        if ((match) && (searchKey.getAdapterKind() != null)) {
            String searchString = searchKey.getAdapterKind();
            match = key.getAdapterKind().equalsIgnoreCase(searchString);
        }

        // Identifiers are checked only when the search gives some. A record with no identifiers
        // then fails.
        if ((!match) || (searchKey.getIdentifiers() == null) || (searchKey.getIdentifiers().size() <= 0))
            return match;
        if ((key.getResourceIds() == null) || (key.getResourceIds().size() == 0)) {
            return false;
        }
        return matchIdentifier(key.getResourceIds(), searchKey.getIdentifiers());
    }

    /**
     * Every search identifier must appear among the record's identifiers with a value equal
     * ignoring case. The loop stops at the first miss, and an empty search list matches.
     */
    private static boolean matchIdentifier(List<ResourceIdentifier> idList, List<ResourceIdentifierConfig> searchIdList) {
        boolean match = true;
        Map<String, String> idMap = new HashMap();
        for (ResourceIdentifier id : idList) {
            // Names and values are lower-cased for the map, so a name lookup ignores case. Two
            // record identifiers whose names differ only by case leave the later value in the map.
            idMap.put(id.getName().toLowerCase(), id.getValue().toLowerCase());
        }
        Iterator<ResourceIdentifierConfig> iter = searchIdList.iterator();
        while ((match) && (iter.hasNext())) {
            ResourceIdentifierConfig searchId = iter.next();
            String val = idMap.get(searchId.getKey().toLowerCase());
            if ((val == null) || (!val.equalsIgnoreCase(searchId.getValue())))
                match = false;
            else
                match = true;
        }
        return match;
    }

    /**
     * Runs every search key against every cached record and collects matching document ids with
     * their keys. The linked map keeps first-match order, and a record hit by several search keys
     * appears once.
     */
    public Map<XDBDocumentID, ResourceKey> getMatchingResourceKeys(Collection<ResourceKeyUuid> searchKeys, boolean authorizeUser) {
        Map<XDBDocumentID, ResourceKey> retVal = new LinkedHashMap(searchKeys.size(), 0.8F);
        for (ResourceKeyUuid searchKey : searchKeys) {
            Pattern pattern = null;
            if (searchKey.resourceKey != null) {
                String resourceName = searchKey.resourceKey.getResourceName();
                try {
                    // An invalid regular expression skips only that search key. The other keys are
                    // still evaluated.
                    pattern = compileRegexPatternIfRequested(resourceName);
                } catch (PatternSyntaxException ex) {
                    logger.error("Unable to build regex pattern from resource name regular expression: " + resourceName, ex);

                    continue;
                }
            }

            // The allowed set is fetched again for each search key, so a long key list repeats the
            // authorization lookup.
            Set<Integer> allowedResources = null;
            if (authorizeUser) {
                allowedResources = UserSessionUtils.getAllAllowedResources();
            }
            for (Map.Entry<Integer, CachedResourceData> entry : this.intIdToDataRegion.entrySet()) {
                ResourceKey key = entry.getValue().getResourceKey();
                Integer intId = entry.getKey();

                if ((allowedResources != null) && (!allowedResources.contains(intId))) {
                    continue;
                }
                CachedResourceData data = entry.getValue();
                String uuid = data.getUuid().toString();
                if (!matchesSearchKey(key, uuid, searchKey, pattern)) {
                    continue;
                }
                retVal.put(getDocId(intId), key);
            }
        }
        return retVal;
    }

    /**
     * Linear scan returning document id and key for each record of the given kind type. A null
     * kind type throws IllegalArgumentException, and records without a document id are left out.
     */
    public Map<XDBDocumentID, ResourceKey> getIdKeysByResKndType(CommonConstants.ResourceKindType resKndType, boolean authorizeUser) {
        if (resKndType == null) {
            throw new IllegalArgumentException("resKndType cannot be null.");
        }

        Map<XDBDocumentID, ResourceKey> result = new HashMap();
        Set<Integer> allowedResources = null;
        if (authorizeUser) {
            allowedResources = UserSessionUtils.getAllAllowedResources();
        }
        for (CachedResourceData rd : this.intIdToDataRegion.values()) {
            if (rd.getResourceKindType() == resKndType) {
                Integer intId = rd.getIntId();
                if ((allowedResources != null) && (!allowedResources.contains(intId))) {
                    continue;
                }
                XDBDocumentID docId = getDocId(intId);
                if (docId == null) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("resource document id is null for intId = " + intId);
                    }
                } else {
                    result.put(docId, rd.getResourceKey());
                }
            }
        }
        return result;
    }

    /**
     * Only names starting with "regex:" are compiled, using the rest of the string, so
     * "regex:vm-.*" becomes the pattern vm-.* while a plain name gives null and falls back to
     * substring search. An invalid expression throws PatternSyntaxException.
     */
    public static Pattern compileRegexPatternIfRequested(String requestString) {
        Pattern pattern = null;
        if (requestString != null) {
            boolean isRegex = requestString.startsWith("regex:");
            if (isRegex) {
                String regex = requestString.substring("regex:".length());
                pattern = Pattern.compile(regex);
            }
        }
        return pattern;
    }

    /**
     * When authorizing and an allowed set exists, that set is returned as it is and may contain
     * ids that are not in the cache. Otherwise the data region's key set is returned.
     */
    public Set<Integer> getAllResourceIntegerIds(boolean authorizeUser) {
        if (authorizeUser) {
            Set<Integer> allowedResources = UserSessionUtils.getAllAllowedResources();
            if (allowedResources != null) {
                return allowedResources;
            }
        }

        return this.intIdToDataRegion.keySet();
    }

    /**
     * Returns the UUID index keys wrapped as unmodifiable, so callers cannot remove entries
     * through the result.
     */
    public Set<UUID> getAllResourceUUIDs() {
        return Collections.unmodifiableSet(this.uuidToIntIdRegion.keySet());
    }

    /**
     * Scans all records for those monitored by the adapter instance with this integer id. A null
     * id gives an empty set. With authorizeUser the set is filtered through a list and refilled,
     * so it ends up holding only allowed ids.
     */
    public Set<XDBDocumentID> getResourcesForAdapter(Integer adapterId, boolean authorizeUser) {
        if (adapterId == null) {
            return Collections.emptySet();
        }
        Set<XDBDocumentID> retVal = new HashSet();

        for (Map.Entry<Integer, CachedResourceData> oneEntry : this.intIdToDataRegion.entrySet()) {
            int resourceId = oneEntry.getKey().intValue();
            CachedResourceData data = oneEntry.getValue();
            if ((data.aiStates == null) || (!data.isMonitoredByAdapterInstance(adapterId.intValue()))) {
                continue;
            }

            retVal.add(getDocId(Integer.valueOf(resourceId)));
        }

        if (retVal.isEmpty()) {
            return retVal;
        }
        if (authorizeUser) {
            List<XDBDocumentID> authedList = getAuthorizedDocIdList(retVal);
            retVal.clear();
            retVal.addAll(authedList);
        }

        return retVal;
    }

    /**
     * Accepts a document id and returns an empty set when it or its internal id is null.
     */
    public Set<XDBDocumentID> getResourcesForAdapter(XDBDocumentID id, boolean authorizeUser) {
        if ((id == null) || (id.getInternalId() == null)) {
            return Collections.emptySet();
        }
        return getResourcesForAdapter(id.getInternalId(), authorizeUser);
    }

    /**
     * Returns document ids of the adapter instances in the resource's adapter states. An uncached
     * resource throws RuntimeException, and adapter ids that are not cached are skipped.
     */
    public Set<XDBDocumentID> getAdaptersForResource(XDBDocumentID id) {
        Set<XDBDocumentID> retVal = new HashSet();

        CachedResourceData data = this.intIdToDataRegion.get(id.getInternalId());
        if (data == null) {
            String errMsg = "cannot find resource:" + id.getInternalId() + " in " + "INTID_TO_RESOURCE_REGION";

            logger.error(errMsg);
            throw new RuntimeException(errMsg);
        }

        if ((data.aiStates != null) && (data.aiStates.length > 0)) {
            for (int i = 0; i < data.aiStates.length; i++) {
                XDBDocumentID docId = getDocId(Integer.valueOf(CachedResourceData.getAIId(data.aiStates[i])));

                if (docId == null) {
                    continue;
                }
                retVal.add(docId);
            }
        }

        return retVal;
    }

    /**
     * Integer form that returns the adapter ids taken from the states without checking that those
     * adapters are cached.
     */
    public Set<Integer> getAdaptersForResource(Integer resId) {
        Set<Integer> retVal = new HashSet();

        CachedResourceData data = this.intIdToDataRegion.get(resId);
        if (data == null) {
            String errMsg = "cannot find resource:" + resId + " in " + "INTID_TO_RESOURCE_REGION";

            logger.error(errMsg);
            throw new RuntimeException(errMsg);
        }

        if ((data.aiStates != null) && (data.aiStates.length > 0)) {
            for (int i = 0; i < data.aiStates.length; i++) {
                retVal.add(Integer.valueOf(CachedResourceData.getAIId(data.aiStates[i])));
            }
        }

        return retVal;
    }

    /**
     * UUID form. An unknown UUID gives an empty set, but a UUID still indexed while missing from
     * the data region reaches the throwing document-id form.
     */
    public Set<UUID> getAdaptersForResource(UUID resId) {
        Set<UUID> retVal = new HashSet();
        XDBDocumentID docId = getDocId(resId);
        if (docId != null) {
            Set<XDBDocumentID> adapters = getAdaptersForResource(docId);
            if (adapters != null) {
                for (XDBDocumentID adapter : adapters) {
                    retVal.add(UUID.fromString(adapter.getUUID()));
                }
            }
        }
        return retVal;
    }

    /**
     * Keeps only document ids whose internal id is allowed for the current user and drops null
     * entries. A null allowed set returns a plain copy of the input.
     */
    private List<XDBDocumentID> getAuthorizedDocIdList(Collection<XDBDocumentID> docIdList) {
        Set<Integer> allowedResourceIds = UserSessionUtils.getAllAllowedResources();

        if ((docIdList == null) || (docIdList.isEmpty()) || (allowedResourceIds == null)) {
            return new ArrayList(docIdList);
        }
        List<XDBDocumentID> retVal = new ArrayList();

        for (XDBDocumentID docId : docIdList) {
            if ((docId == null) || (!allowedResourceIds.contains(docId.getInternalId()))) {
                continue;
            }

            retVal.add(docId);
        }

        return retVal;
    }

    /**
     * Integer counterpart of getAuthorizedDocIdList with the same null and copy rules.
     */
    private List<Integer> getAuthorizedIntIdList(Collection<Integer> idList) {
        Set<Integer> allowedResourceIds = UserSessionUtils.getAllAllowedResources();

        if ((idList == null) || (idList.isEmpty()) || (allowedResourceIds == null)) {
            return new ArrayList(idList);
        }
        List<Integer> retVal = new ArrayList();

        for (Integer id : idList) {
            if ((id == null) || (!allowedResourceIds.contains(id))) {
                continue;
            }

            retVal.add(id);
        }

        return retVal;
    }

    Integer getTotalResourceCount() {
        return Integer.valueOf(this.intIdToDataRegion.size());
    }

    /**
     * Maps every cached document id, or every allowed one, to its resource key.
     */
    public Map<XDBDocumentID, ResourceKey> getDocIdMap(boolean authorize) {
        Map<XDBDocumentID, ResourceKey> retVal = new HashMap();

        Set<Integer> allowedResources = null;
        if (authorize) {
            allowedResources = UserSessionUtils.getAllAllowedResources();
        }
        for (Map.Entry<Integer, CachedResourceData> oneEntry : this.intIdToDataRegion.entrySet()) {
            if ((allowedResources != null) && (!allowedResources.contains(oneEntry.getKey()))) {
                continue;
            }
            XDBDocumentID docId = getDocId(oneEntry.getKey());
            ResourceKey key = oneEntry.getValue().getResourceKey();
            retVal.put(docId, key);
        }
        return retVal;
    }

    /**
     * True when any adapter instance monitoring the resource is itself cached with an adapter kind
     * equal, ignoring case, to the given one. Adapters that are not cached are logged and do not
     * count.
     */
    private boolean isResourceMatchAdapter(CachedResourceData data, String adapterKind) {
        if ((data.aiStates != null) && (data.aiStates.length > 0))
            for (int i = 0; i < data.aiStates.length; i++) {
                int adapterId = CachedResourceData.getAIId(data.aiStates[i]);
                CachedResourceData cacheAdapter = this.intIdToDataRegion.get(Integer.valueOf(adapterId));
                if (cacheAdapter == null) {
                    logger.error("adapter id:" + adapterId + " cannot be found in " + "INTID_TO_RESOURCE_REGION");
                } else if (cacheAdapter.getResourceKey().getAdapterKind().equalsIgnoreCase(adapterKind)) {
                    return true;
                }
            }
        return false;
    }

    /**
     * Builds a map from each adapter instance's document id to the set of resources it monitors by
     * walking each record's adapter states. Authorization filters resources only, and adapters
     * that are not cached are left out.
     */
    public Map<XDBDocumentID, Set<XDBDocumentID>> getAdapterIdMap(boolean authorize) {
        Map<XDBDocumentID, Set<XDBDocumentID>> retVal = new HashMap(this.intIdToDataRegion.size());
        Set<Integer> allowedResources = null;
        if (authorize) {
            allowedResources = UserSessionUtils.getAllAllowedResources();
        }
        for (Map.Entry<Integer, CachedResourceData> oneEntry : this.intIdToDataRegion.entrySet()) {
            CachedResourceData data = oneEntry.getValue();
            XDBDocumentID resourceDocId = getDocId(Integer.valueOf(data.getIntId()));
            if (((allowedResources != null) && (!allowedResources.contains(resourceDocId.getInternalId()))) || (data.aiStates == null) || (data.aiStates.length <= 0))
                continue;
            for (int pos = 0; pos < data.aiStates.length; pos++) {
                int adapterId = CachedResourceData.getAIId(data.aiStates[pos]);
                XDBDocumentID adapterDocId = getDocId(Integer.valueOf(adapterId));
                if (adapterDocId != null) {
                    Set<XDBDocumentID> resourceIdSet = (Set) retVal.get(adapterDocId);
                    if (resourceIdSet == null) {
                        resourceIdSet = new HashSet();
                        retVal.put(adapterDocId, resourceIdSet);
                    }
                    resourceIdSet.add(resourceDocId);
                }
            }
        }
        return retVal;
    }

    /**
     * Builds a lookup from "vcId:moId" strings to integer ids for resources monitored by an
     * adapter instance of the hard-coded adapter kind. For example, identifier values A and B give
     * the key "A:B".
     */
    public Map<String, Integer> getMoidToResourceIdMap() {
        Map<String, Integer> moIdToResourceIdMap = new HashMap();
        if ((this.intIdToDataRegion == null) || (this.intIdToDataRegion.size() <= 0)) {
            return moIdToResourceIdMap;
        }
        for (Map.Entry<Integer, CachedResourceData> entry : this.intIdToDataRegion.entrySet()) {
            if (!isResourceMatchAdapter(entry.getValue(), "VMWARE")) {
                continue;
            }
            CachedResourceData data = entry.getValue();
            ResourceKey resourceResourceKey = data.getResourceKey();
            if (resourceResourceKey == null)
                continue;
            List<ResourceIdentifier> resourceIdentifierList = resourceResourceKey.getResourceIds();
            if (resourceIdentifierList == null)
                continue;
            String vcId = null;
            String moId = null;
            // Identifier names are compared ignoring case. If a name appears twice, the later
            // value wins. Records lacking either value are skipped.
            for (ResourceIdentifier resourceIdentifier : resourceIdentifierList) {
                if (resourceIdentifier.getName().equalsIgnoreCase("VMEntityVCID")) {
                    vcId = resourceIdentifier.getValue();
                }
                if (resourceIdentifier.getName().equalsIgnoreCase("VMEntityObjectID")) {
                    moId = resourceIdentifier.getValue();
                }
            }
            Integer resourceInternalId = data.getIntId();
            if ((vcId == null) || (moId == null) || (resourceInternalId == null)) {
                continue;
            }
            moIdToResourceIdMap.put(constructMoIdToResourceMapKey(vcId, moId), resourceInternalId);
        }

        return moIdToResourceIdMap;
    }

    private String constructMoIdToResourceMapKey(String VC_ID, String MO_ID) {
        if ((VC_ID == null) || (MO_ID == null)) {
            return null;
        }
        return VC_ID + ":" + MO_ID;
    }

    /**
     * Turns integer-keyed adapter state maps into UUID-keyed ones without changing any region.
     * Unknown resources are logged and skipped, and empty state maps are dropped. The new record
     * is built only to read its UUID.
     */
    public Map<UUID, Map<Integer, CommonConstants.ResourceStateEnum>> processUpdateResourceAdapterStateInCache(Map<Integer, Map<Integer, CommonConstants.ResourceStateEnum>> resourceAiStates) {
        Map<UUID, Map<Integer, CommonConstants.ResourceStateEnum>> dbUpdates = new HashMap();

        for (Map.Entry<Integer, Map<Integer, CommonConstants.ResourceStateEnum>> resourceAI : resourceAiStates.entrySet()) {
            Integer resourceId = resourceAI.getKey();
            CachedResourceData dataFrom = this.intIdToDataRegion.get(resourceId);
            if (dataFrom == null) {
                logger.error("cannot find resource id:" + resourceId + " in cache");

                continue;
            }
            CachedResourceData data = new CachedResourceData(dataFrom);
            Map<Integer, CommonConstants.ResourceStateEnum> aiStatesMap = (Map) resourceAI.getValue();

            if (aiStatesMap.isEmpty())
                continue;
            dbUpdates.put(data.getUuid(), aiStatesMap);
        }

        return dbUpdates;
    }

    /**
     * Transaction body that applies a list of CacheUpdateOperation entries one by one. Each entry
     * is resolved from UUID to integer id to record, changed on a new record, and written back
     * only when the change method reports a difference.
     */
    class CacheUpdateAction implements Callable<Object> {
        final List<CacheUpdateOperation> actionList;

        public CacheUpdateAction(List<CacheUpdateOperation> actionList) {
            this.actionList = actionList;
        }

        public Object call() {
            for (CacheUpdateOperation oneAction : this.actionList) {
                UUID id = oneAction.resourceUUID;
                // Operations address resources by UUID, so a resource added or removed between
                // building the list and running it is logged and skipped, not an error.
                Integer resourceId = ResourceCache.this.uuidToIntIdRegion.get(id);
                if (resourceId == null) {
                    ResourceCache.logger.error("cannot find resource:" + id + " in " + "UUID_TO_INTID_REGION");

                    continue;
                }
                CachedResourceData dataFrom = ResourceCache.this.intIdToDataRegion.get(resourceId);
                if (dataFrom == null) {
                    ResourceCache.logger.error("cannot find resource id:" + resourceId + " in cache");

                    continue;
                }
                boolean anyChange = false;
                Object payload = oneAction.changeValue;
                CachedResourceData data = new CachedResourceData(dataFrom);
                switch (oneAction.opType) {
                    case SET_AI_STATES:
                        anyChange = data.setAIStates((Map) payload);
                        break;
                    case ADD_RELATIONS:
                        anyChange = data.addRelations((List) payload);
                        break;
                    case REMOVE_RELATIONS:
                        anyChange = data.removeRelations((List) payload);
                        break;
                    case SET_RELATIONS:
                        anyChange = data.setRelations((List) payload);
                        break;
                    case ADD_INVERSE_RELATIONS:
                        anyChange = data.addInverseRelations((List) payload);
                        break;
                    case REMOVE_INVERSE_RELATIONS:
                        anyChange = data.removeInverseRelations((List) payload);
                        break;
                    case SET_INVERSE_RELATIONS:
                        anyChange = data.setInverseRelations((List) payload);
                        break;
                    // An unsupported operation type throws NotImplementedException, which ends the
                    // whole batch and leaves the later operations unapplied.
                    default:
                        throw new NotImplementedException("action type:" + oneAction.opType.name() + " is not supported.");
                }

                if (ResourceCache.logger.isDebugEnabled()) {
                    ResourceCache.logger.debug("OperationType:" + oneAction.opType.name() + "update CachedResourceData="
                            + resourceId);
                }

                if (anyChange)
                    ResourceCache.this.intIdToDataRegion.put(resourceId, data);
            }
            return null;
        }
    }

    /**
     * Runs one batch in a single transaction call. On CommitConflictException it retries each
     * operation in its own call, logging and dropping any operation that still fails with a
     * RuntimeException. Exceptions of other types from the first attempt propagate to the caller.
     */
    private void handleCachedResourceDataUpdatesForOneBatch(final List<CacheUpdateOperation> actionList) {
        CacheUpdateAction action = new CacheUpdateAction(actionList);

        try {
            PersistenceService.executeInGemfireTransaction(action, this.gemfireCache);
        } catch (CommitConflictException ex) {
            logger.warn("caught CommitConflictException:", ex);
            logger.warn("will retry one at a time.");
            for (int i = 0; i < actionList.size(); i++)
                try {
                    action = new CacheUpdateAction(Collections.singletonList(actionList.get(i)));
                    PersistenceService.executeInGemfireTransaction(action, this.gemfireCache);
                } catch (RuntimeException ex2) {
                    logger.error("error updating CachedResourceData. uuid=" + actionList.get(i).resourceUUID);
                }
        }
    }

    /**
     * Splits the operations into consecutive sublists of cacheBatchSize. For example, with size
     * 1000 and 2500 operations the ranges are 0-1000, 1000-2000 and 2000-2500, each committed on
     * its own, so a failure in a later batch does not undo earlier ones.
     */
    private void handleCachedResourceDataUpdates(List<CacheUpdateOperation> actionList) {
        if ((actionList == null) || (actionList.isEmpty())) {
            return;
        }

        int startPos = 0;
        int endPos = Math.min(this.cacheBatchSize, actionList.size());

        while (startPos < actionList.size()) {
            handleCachedResourceDataUpdatesForOneBatch(actionList.subList(startPos, endPos));

            startPos = endPos;
            endPos = Math.min(startPos + this.cacheBatchSize, actionList.size());
        }
    }

    /**
     * Turns each UUID and adapter-state map into a SET_AI_STATES operation and applies them
     * through the batched cache update path.
     */
    public void handleUpdateResourceAdapterStateInDB(Map<UUID, Map<Integer, CommonConstants.ResourceStateEnum>> resourceAiStates) {
        List<CacheUpdateOperation> actionList = new ArrayList(resourceAiStates.size());

        for (Map.Entry<UUID, Map<Integer, CommonConstants.ResourceStateEnum>> resourceAI : resourceAiStates.entrySet()) {
            CacheUpdateOperation op = new CacheUpdateOperation(CacheUpdateOperation.OperationType.SET_AI_STATES, resourceAI.getKey(), (Map) resourceAI.getValue());

            actionList.add(op);
        }

        handleCachedResourceDataUpdates(actionList);
    }

    /**
     * Returns the transient state for one adapter on one resource, or null when the resource is
     * not cached.
     */
    public CommonConstants.ResourceStateEnum getCachedAICurrentState(Integer resourceId, Integer aiId) {
        CachedResourceData data = this.intIdToDataRegion.get(resourceId);
        if (data == null) {
            return null;
        }
        return data.getTransientState(aiId.intValue());
    }

    /**
     * Null for a null or uncached resource, and an empty map when it has no adapter states.
     * Adapters whose transient state is null are left out.
     */
    public Map<Integer, CommonConstants.ResourceStateEnum> getAllCachedAIStates(Integer resourceId) {
        if (resourceId == null) {
            return null;
        }
        CachedResourceData data = this.intIdToDataRegion.get(resourceId);
        if (data == null) {
            return null;
        }
        if ((data.aiStates == null) || (data.aiStates.length == 0)) {
            return Collections.emptyMap();
        }

        Map<Integer, CommonConstants.ResourceStateEnum> retVal = new HashMap(data.aiStates.length);
        for (int i = 0; i < data.aiStates.length; i++) {
            int aiId = CachedResourceData.getAIId(data.aiStates[i]);
            CommonConstants.ResourceStateEnum state = data.getTransientState(aiId);
            if (state != null) {
                retVal.put(Integer.valueOf(aiId), state);
            }
        }
        return retVal;
    }

    /**
     * Evaluates the filters per record with short-circuiting: AND stops at the first false and OR
     * at the first true. When no filter decides, AND gives true and OR gives false, so with
     * filters f1 true and f2 false, AND excludes the record and OR includes it.
     */
    public List<XDBDocumentID> filterResources(Collection<IResourceCacheFilter> filters, LogicOperator op) {
        if ((filters == null) || (filters.isEmpty())) {
            return Collections.emptyList();
        }

        List<XDBDocumentID> retVal = new ArrayList();
        for (CachedResourceData oneEntry : this.intIdToDataRegion.values()) {
            Boolean match = null;
            for (IResourceCacheFilter oneFilter : filters) {
                if (oneFilter.filter(oneEntry)) {
                    if (op == LogicOperator.OR)
                        match = Boolean.valueOf(true);
                } else if (op == LogicOperator.AND)
                    match = Boolean.valueOf(false);
                if (match != null) {
                    break;
                }
            }
            if (match == null) {
                if (op == LogicOperator.AND)
                    match = Boolean.valueOf(true);
                else
                    match = Boolean.valueOf(false);
            }
            if (match.booleanValue()) {
                retVal.add(getDocIdFromResourceIntId(Integer.valueOf(oneEntry.getIntId()), false));
            }
        }
        return retVal;
    }

    /**
     * The filter supplies the result collection, the predicate and the mapping, so the element
     * type and collection kind are chosen by the caller. A null filter gives null.
     */
    public <T, K extends Collection<T>> K filterCachedData(ICachedDataFilter<T, K> filter) {
        if (filter == null) {
            return null;
        }
        K resultCollection = filter.createResultCollection();

        for (CachedResourceData oneEntry : this.intIdToDataRegion.values()) {
            if (filter.filter(oneEntry)) {
                T data = filter.getData(oneEntry);
                resultCollection.add(data);
            }
        }
        return resultCollection;
    }

    public DelegatingRegionListener<ResourceKey, Integer> getResourceKeyListener() {
        return this.resourceKeyListener;
    }

    public void addInventoryDataChangeListener(IInventoryDataChangeListener listener) {
        this.listeners.add(listener);
    }

    /**
     * Listens to the primary region and forwards CHILD relation changes to inventory listeners on
     * its own fixed pool. The callbacks return at once, so listener work never blocks region
     * writes.
     */
    private class ResourceCacheListener extends CacheListenerAdapter<Integer, CachedResourceData> {
        private ExecutorService executors = null;

        public ResourceCacheListener(int nThreads) {
            this.executors = Executors.newFixedThreadPool(nThreads);
        }

        /**
         * A new record with CHILD relations is reported as an added relationship for each of those
         * children. Records without children cause no task.
         */
        public void afterCreate(EntryEvent<Integer, CachedResourceData> event) {
            if (ResourceCache.this.listeners.isEmpty()) {
                return;
            }
            final Integer resId = event.getKey();
            CachedResourceData newValue = event.getNewValue();
            final Set<Integer> children = getChildren(newValue.getRelationIds());
            if (!children.isEmpty())
                this.executors.execute(new Runnable() {
                    public void run() {
                        for (IInventoryDataChangeListener listener : ResourceCache.this.listeners)
                            try {
                                listener.handleAddRelationship(resId, children);
                            } catch (Throwable t) {
                                ResourceCache.logger.error("listener " + listener.getName() + " error:", t);
                            }
                    }
                });
        }

        /**
         * A removed record reports its former children. Whole-region clears are a different Geode
         * event, which this class does not override.
         */
        public void afterDestroy(EntryEvent<Integer, CachedResourceData> event) {
            if (ResourceCache.this.listeners.isEmpty()) {
                return;
            }
            final Integer resId = event.getKey();
            CachedResourceData oldValue = event.getOldValue();
            final Set<Integer> oldChildren = getChildren(oldValue.getRelationIds());
            if (!oldChildren.isEmpty())
                this.executors.execute(new Runnable() {
                    public void run() {
                        for (IInventoryDataChangeListener listener : ResourceCache.this.listeners)
                            try {
                                listener.handleRemoveRelationship(resId, oldChildren);
                            } catch (Throwable t) {
                                ResourceCache.logger.error("listener " + listener.getName() + " error:", t);
                            }
                    }
                });
        }

        /**
         * Only a change in the set of CHILD targets creates a task, so updates that touch just
         * inverse relations, adapter states or other fields stay silent.
         */
        public void afterUpdate(EntryEvent<Integer, CachedResourceData> event) {
            if (ResourceCache.this.listeners.isEmpty()) {
                return;
            }
            final Integer resId = event.getKey();
            CachedResourceData newValue = event.getNewValue();
            CachedResourceData oldValue = event.getOldValue();
            final Set<Integer> oldChildren = getChildren(oldValue.getRelationIds());
            final Set<Integer> newChildren = getChildren(newValue.getRelationIds());
            if (!oldChildren.equals(newChildren))
                this.executors.execute(new Runnable() {
                    public void run() {
                        // Each listener runs in its own try block, so one failing listener is
                        // logged and the rest still receive the event.
                        for (IInventoryDataChangeListener listener : ResourceCache.this.listeners)
                            try {
                                listener.handleUpdateRelationship(resId, oldChildren, newChildren);
                            } catch (Throwable t) {
                                ResourceCache.logger.error("listener " + listener.getName() + " error:", t);
                            }
                    }
                });
        }

        /**
         * Collects the integer ids of CHILD relations, compared case-sensitively, from a possibly
         * null collection. The result is never null.
         */
        private Set<Integer> getChildren(Collection<CachedRelationResourceId> relationIds) {
            Set<Integer> children = new HashSet();
            if ((relationIds != null) && (!relationIds.isEmpty())) {
                for (CachedRelationResourceId id : relationIds) {
                    if (id.relation.equals("CHILD"))
                        children.add(Integer.valueOf(id.resourceId));
                }
            }
            return children;
        }
    }

    /**
     * Clears the credential id on each record whose credential is in the deleted list, writing a
     * new record per match. These writes are not wrapped in a transaction.
     */
    public void handleCredentialsDeletion(List<UUID> credentialIds) {
        if ((credentialIds == null) || (credentialIds.isEmpty())) {
            return;
        }

        for (CachedResourceData oneEntry : this.intIdToDataRegion.values()) {
            if ((oneEntry.getCredentialId() == null) || (!credentialIds.contains(oneEntry.getCredentialId())))
                continue;
            CachedResourceData oneEntryCopy = new CachedResourceData(oneEntry);
            oneEntryCopy.credentialId = null;
            this.intIdToDataRegion.put(Integer.valueOf(oneEntry.getIntId()), oneEntryCopy);
        }
    }

    /**
     * UUID lookup with optional access check. Unknown, denied and index-only ids all return null
     * and log a warning with the caller's stack.
     */
    public CachedResourceData getCachedResourceData(UUID id, boolean authorize) {
        Integer value = convertToResourceIntId(id, authorize);
        if (value == null) {
            logger.warn("Failed to get resource's integer id by uuid: " + id);
            return null;
        }

        CachedResourceData retVal = this.intIdToDataRegion.get(value);

        if (retVal == null) {
            logger.warn("cannot find CachedResourceData for id:" + value + " in region:" + "INTID_TO_RESOURCE_REGION");

            logger.warn("stack trace:" + ExceptionUtils.getFullStackTrace(new Throwable()));
        }

        return retVal;
    }

    /**
     * Returns the records for known, allowed UUIDs, and silently skips the rest.
     */
    public Collection<CachedResourceData> getCachedResourceDataByUuids(Set<UUID> uuIds, boolean authorize) {
        List<CachedResourceData> result = new LinkedList();
        Set<Integer> allowedResources = null;
        if (authorize) {
            allowedResources = UserSessionUtils.getAllAllowedResources();
        }
        for (UUID resUUID : uuIds) {
            Integer resIntId = this.uuidToIntIdRegion.get(resUUID);
            if ((resIntId == null) ||
                    ((allowedResources != null) && (!allowedResources.contains(resIntId)))) {
                continue;
            }
            CachedResourceData rd = this.intIdToDataRegion.get(resIntId);
            if (rd != null) {
                result.add(rd);
            }
        }
        return result;
    }

    /**
     * Returns null for a null UUID, an unknown UUID, or an id outside a non-null allowed set.
     */
    public Integer convertToResourceIntId(UUID resUUID, boolean authorize) {
        if (resUUID == null) {
            return null;
        }

        Set<Integer> allowedResources = null;
        if (authorize) {
            allowedResources = UserSessionUtils.getAllAllowedResources();
        }
        Integer resIntId = this.uuidToIntIdRegion.get(resUUID);
        if ((allowedResources != null) &&
                (!allowedResources.contains(resIntId))) {
            return null;
        }
        return resIntId;
    }

    /**
     * Returns only the UUIDs that resolve and are allowed. Null or empty input gives an immutable
     * empty map.
     */
    public Map<UUID, Integer> getUuidIntIds(Collection<UUID> resUuids, boolean authorize) {
        if ((resUuids == null) || (resUuids.isEmpty())) {
            return Collections.emptyMap();
        }

        Map<UUID, Integer> result = new HashMap(resUuids.size());
        Set<Integer> allAllowedResources = null;
        if (authorize) {
            allAllowedResources = UserSessionUtils.getAllAllowedResources();
        }
        for (UUID resUuid : resUuids) {
            Integer resIntId = this.uuidToIntIdRegion.get(resUuid);
            if ((resIntId != null) &&
                    ((allAllowedResources == null) || (allAllowedResources.contains(resIntId)))) {
                result.put(resUuid, resIntId);
            }
        }
        return result;
    }

    /**
     * The access check runs before the region read, so a denied id returns null without touching
     * the cache.
     */
    public CachedResourceData getCachedResData(Integer id, boolean authorize) {
        if (id == null) {
            return null;
        }
        Set<Integer> allowedResources = null;
        if (authorize) {
            allowedResources = UserSessionUtils.getAllAllowedResources();
        }
        if ((allowedResources != null) &&
                (!allowedResources.contains(id))) {
            return null;
        }
        CachedResourceData retVal = this.intIdToDataRegion.get(id);

        if ((retVal == null) &&
                (logger.isDebugEnabled())) {
            logger.debug("cannot get resource with id:" + id + " from region:" + "INTID_TO_RESOURCE_REGION");

            logger.debug("stack trace:" + ExceptionUtils.getFullStackTrace(new Throwable()));
        }

        return retVal;
    }

    /**
     * Returns records for allowed, cached ids as a set. Ids that are denied or missing are skipped
     * without logging.
     */
    public Set<CachedResourceData> getCachedResourceDataByIntIds(Set<Integer> resourceIntIds, boolean authorize) {
        if ((resourceIntIds == null) || (resourceIntIds.isEmpty())) {
            return Collections.emptySet();
        }

        Set<CachedResourceData> result = new HashSet();
        Set<Integer> allowedResources = null;
        if (authorize) {
            allowedResources = UserSessionUtils.getAllAllowedResources();
        }
        for (Integer resourceIntId : resourceIntIds) {
            if ((allowedResources != null) && (!allowedResources.contains(resourceIntId))) {
                continue;
            }
            CachedResourceData rd = this.intIdToDataRegion.get(resourceIntId);
            if (rd != null) {
                result.add(rd);
            }
        }
        return result;
    }

    /**
     * Converts integer ids to UUIDs in input order and skips ids that are not cached or not
     * allowed.
     */
    public List<UUID> convertToUUID(Collection<Integer> ids, boolean authorize) {
        if (isEmpty(ids)) {
            return Collections.emptyList();
        }

        Set<Integer> allowedResources = null;
        if (authorize) {
            allowedResources = UserSessionUtils.getAllAllowedResources();
        }
        List<UUID> result = new ArrayList(ids.size());
        for (Integer id : ids) {
            CachedResourceData data = this.intIdToDataRegion.get(id);
            if ((data == null) || ((allowedResources != null) && (!allowedResources.contains(id)))) {
                continue;
            }
            result.add(data.getUuid());
        }
        return result;
    }

    /**
     * Null-safe emptiness test used by convertToUUID.
     */
    public static boolean isEmpty(Collection<?> c) {
        return (c == null) || (c.isEmpty());
    }

    /**
     * When authorizing with a non-null allowed set, builds a list by looking up each allowed id.
     * Otherwise the data region's values are returned.
     */
    public Collection<CachedResourceData> getAllCachedResourceData(boolean authorizeUser) {
        if (authorizeUser) {
            Set<Integer> allowedResources = UserSessionUtils.getAllAllowedResources();
            if (allowedResources != null) {
                Collection<CachedResourceData> retVal = new ArrayList();
                for (Integer integer : allowedResources) {
                    int resIntId = integer;
                    CachedResourceData data = this.intIdToDataRegion.get(resIntId);
                    if (data != null) {
                        retVal.add(data);
                    }
                }
                return retVal;
            }

        }

        return this.intIdToDataRegion.values();
    }

    /**
     * Builds the set of all active cached ids and then keeps those present in the input, so the
     * cost is a full cache scan whatever the input size.
     */
    public Set<Integer> filteredByActiveResources(Collection<Integer> resourceIdSet) {
        if ((resourceIdSet == null) || (resourceIdSet.isEmpty())) {
            return Collections.emptySet();
        }
        Set<Integer> activeResourceIdSet = getActiveResourceSet();

        activeResourceIdSet.retainAll(resourceIdSet);
        return activeResourceIdSet;
    }

    /**
     * Active here means CachedResourceData.isActiveState is true for the record.
     */
    private Set<Integer> getActiveResourceSet() {
        Set<Integer> activeResourceIdSet = new HashSet();

        for (CachedResourceData data : this.intIdToDataRegion.values()) {
            if (data.isActiveState()) {
                activeResourceIdSet.add(Integer.valueOf(data.getIntId()));
            }
        }
        return activeResourceIdSet;
    }

    /**
     * Lists UUIDs of records whose state set includes RESOURCE_STATE_NOTEXISTING.
     */
    public List<UUID> getAllNonExistingResources() {
        List<UUID> retVal = new ArrayList();
        for (CachedResourceData data : this.intIdToDataRegion.values()) {
            EnumSet<CommonConstants.ResourceStateEnum> states = data.getStates();
            if (states.contains(CommonConstants.ResourceStateEnum.RESOURCE_STATE_NOTEXISTING)) {
                retVal.add(data.getUuid());
            }
        }
        return retVal;
    }

    /**
     * Returns the UUID strings of resources with a relation pointing at the given child, taken
     * from its inverse relations. Sources that are not cached, or not allowed, are skipped, and a
     * child that is unknown or denied gives an empty list.
     */
    public List<String> getInverseRelatedResources(String childId, boolean authorize) {
        List<String> retVal = new ArrayList();

        Set<Integer> allowedResources = null;
        if (authorize) {
            allowedResources = UserSessionUtils.getAllAllowedResources();
        }
        Integer intId = this.uuidToIntIdRegion.get(UUID.fromString(childId));
        if ((intId == null) || ((allowedResources != null) && (!allowedResources.contains(intId)))) {
            logger.warn("cannot find resource id:" + childId + " in cache");

            return retVal;
        }
        CachedResourceData data = this.intIdToDataRegion.get(intId);
        if (data == null) {
            logger.warn("cannot find resource id:" + intId + " in cache");

            return retVal;
        }
        Collection<CachedRelationResourceId> relations = data.getInverseRelationIds();
        if ((relations == null) || (relations.isEmpty())) {
            return retVal;
        }
        for (CachedRelationResourceId one : relations) {
            XDBDocumentID docId = getDocId(Integer.valueOf(one.resourceId));

            if ((docId == null) ||
                    ((allowedResources != null) && (!allowedResources.contains(docId.getInternalId())))) {
                continue;
            }

            retVal.add(docId.getUUID());
        }

        return retVal;
    }

    /**
     * Union of the stored and new metric ids. For example, stored [1,2] and new {2,3} give the
     * three ids 1, 2 and 3, in HashSet iteration order rather than sorted.
     */
    private static int[] merge(int[] existingMetrics, Collection<Integer> newMetrics) {
        Set<Integer> mergedMetrics = new HashSet(newMetrics);

        if ((existingMetrics != null) && (existingMetrics.length > 0)) {
            for (int i = 0; i < existingMetrics.length; i++) {
                mergedMetrics.add(Integer.valueOf(existingMetrics[i]));
            }

        }

        return convertToArray(mergedMetrics);
    }

    /**
     * Adds metric ids to a resource without dropping existing ones. Empty input or an unknown UUID
     * does nothing, and the merged array replaces the old one.
     */
    public void handleAddMetricsToResource(String uuid, Collection<Integer> metricKeyIds) {
        if ((metricKeyIds == null) || (metricKeyIds.size() == 0)) {
            return;
        }

        Integer intId = this.uuidToIntIdRegion.get(UUID.fromString(uuid));
        if (intId == null) {
            logger.warn("cannot find integer id for uuid:" + uuid);

            logger.warn(ExceptionUtils.getFullStackTrace(new Throwable()));

            return;
        }

        int[] existingMetrics = this.intIdToMetricsRegion.get(intId);
        int[] mergedMetrics = merge(existingMetrics, metricKeyIds);
        this.intIdToMetricsRegion.put(intId, mergedMetrics);
    }

    /**
     * Resolves the UUID and returns the stored metric ids. It gives null, not an empty set, for a
     * null or unknown UUID or a resource with no metrics.
     */
    public Set<Integer> getMetrics(UUID uuid) {
        if (uuid == null) {
            return null;
        }

        Integer intId = this.uuidToIntIdRegion.get(uuid);
        if (intId == null) {
            logger.warn("cannot find integer id for uuid:" + uuid);

            logger.warn(ExceptionUtils.getFullStackTrace(new Throwable()));

            return null;
        }

        return getMetrics(intId);
    }

    public Set<Integer> getMetrics(Integer intId) {
        if (intId == null) {
            return null;
        }

        int[] metricIds = this.intIdToMetricsRegion.get(intId);
        return convertToSet(metricIds);
    }

    /**
     * Collects metric sets per UUID and leaves out resources with none, so the result can have
     * fewer entries than the input.
     */
    public Map<UUID, Set<Integer>> getResourceMetrics(Set<UUID> resourceUuids) {
        Map<UUID, Set<Integer>> retVal = new HashMap(resourceUuids.size());

        for (UUID uuid : resourceUuids) {
            Set<Integer> metricSet = getMetrics(uuid);
            if ((metricSet == null) || (metricSet.isEmpty())) {
                continue;
            }
            retVal.put(uuid, metricSet);
        }

        return retVal;
    }

    /**
     * Integer-id counterpart of getResourceMetrics with the same omission rule.
     */
    public Map<Integer, Set<Integer>> getResourceMetricsByIntIds(Set<Integer> resourceIntIds) {
        Map<Integer, Set<Integer>> retVal = new HashMap(resourceIntIds.size());

        for (Integer resourceIntId : resourceIntIds) {
            Set<Integer> metricSet = getMetrics(resourceIntId);
            if ((metricSet == null) || (metricSet.isEmpty())) {
                continue;
            }
            retVal.put(resourceIntId, metricSet);
        }

        return retVal;
    }

    /**
     * Sums the stored array lengths. Unknown ids and resources without metrics add zero.
     */
    public int getResourceMetricsCount(Set<Integer> resourceIntIds) {
        int count = 0;

        for (Integer resourceIntId : resourceIntIds) {
            int[] metricIds = this.intIdToMetricsRegion.get(resourceIntId);
            if (metricIds != null) {
                count += metricIds.length;
            }
        }
        return count;
    }
}
