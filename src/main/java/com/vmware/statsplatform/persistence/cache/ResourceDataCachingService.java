/*
 * Answers resource identity, relationship and state lookups by delegating to a ResourceCache, and
 * feeds resource and relationship change events into that same cache. The cache is injected
 * through setResourceCache and must be set before any other call. init then creates the region,
 * hands over the batch size and loads from the database, in that order. Lookups convert between
 * UUIDs, integer ids, document ids and resource keys; many pass true for the cache's authorize
 * flag while some pass false. The relation name "CHILD" carries parent-child links: forward
 * lookups give children and inverse lookups give parents.
 */
package com.vmware.statsplatform.persistence.cache;

import com.google.common.collect.Ordering;
import com.integrien.alive.common.util.CommonConstants;
import com.integrien.alive.common.util.Pair;
import com.vmware.statsplatform.persistence.resource.IInventoryDataChangeListener;
import com.vmware.statsplatform.persistence.resource.IResourceDataCachingService;
import com.vmware.statsplatform.persistence.resource.IResourceDataChangeListener;
import com.vmware.statsplatform.persistence.resource.IResourceRelationshipChangeListener;
import com.vmware.statsplatform.persistence.resource.RelationResourceId;
import com.vmware.statsplatform.persistence.resource.RelationType;
import com.vmware.statsplatform.persistence.resource.ResourceData;
import com.vmware.statsplatform.persistence.resource.ResourceKey;
import com.vmware.vcops.platform.api.model.common.ResourceKeyUuid;
import com.vmware.vcops.platform.common.ResourceKindKey;
import com.vmware.vcops.platform.common.XDBDocumentID;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import org.apache.geode.cache.Cache;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResourceDataCachingService implements IResourceDataCachingService,
		IResourceRelationshipChangeListener, IResourceDataChangeListener {

	static Logger logger = LoggerFactory.getLogger(ResourceDataCachingService.class);

	/**
	 * Default size handed to the cache only inside init; changing it after init does not reach the
	 * cache, and reInit does not pass it again.
	 */
	private int batchSize = 2000;

	/**
	 * Single backing store for every method here; it is null until setResourceCache runs, so any
	 * call before that fails with a NullPointerException.
	 */
	private ResourceCache resourceCache;

	public int getBatchSize() {
		return batchSize;
	}

	public void setBatchSize(int batchSize) {
		this.batchSize = batchSize;
	}

	public void setResourceCache(ResourceCache resourceCache) {
		this.resourceCache = resourceCache;
	}

	@Override
	public void addInventoryDataChangeListener(IInventoryDataChangeListener listener) {
		resourceCache.addInventoryDataChangeListener(listener);
	}

	/**
	 * Forwards straight to resourceCache, so the resource cache has to be injected before the
	 * Gemfire cache.
	 */
	public void setGemfireCache(Cache gemfireCache) {
		logger.info("set gemfire cache");
		resourceCache.setGemfireCache(gemfireCache);
	}

	/**
	 * The region is created before initCacheFromDB so the load has somewhere to go, and the batch
	 * size is set first so the configured value is in place when the load runs.
	 */
	public void init() {
		createRegion();
		resourceCache.setBatchSize(batchSize);
		resourceCache.initCacheFromDB();
	}

	/**
	 * Empties every cache and reloads, but neither recreates the region nor resends the batch
	 * size, so it depends on init having run once.
	 */
	public void reInit() {
		resourceCache.purgeAllCaches();
		resourceCache.initCacheFromDB();
	}

	public void createRegion() {
		resourceCache.createRegion();
	}

	public boolean isInitialized() {
		return resourceCache.isInitialized();
	}

	@Override
	public XDBDocumentID getIdByUUID(String uuid) {
		// UUID.fromString throws IllegalArgumentException for a malformed string, and the same
		// holds for every String overload below.
		return getIdByUUID(UUID.fromString(uuid));
	}

	@Override
	public XDBDocumentID getIdByUUID(UUID uuid) {
		// Authorized lookup; a missing or unreturned id is only logged at debug level and handed
		// back as null.
		XDBDocumentID docId = resourceCache.getDocIdFromResourceUUID(uuid, true);
		if (docId == null) {
			if (logger.isDebugEnabled()) {
				logger.debug("Cannot find document id for uuid: " + uuid);
			}
		}
		return docId;
	}

	@Override
	public XDBDocumentID getIdByIntegerId(Integer id) {
		return resourceCache.getDocIdFromResourceIntId(id, true);
	}

	@Override
	public Map<UUID, Integer> getUuidIntIds(Collection<UUID> resUuids) {
		return resourceCache.getUuidIntIds(resUuids, true);
	}

	@Override
	public ResourceKey getResourceKey(XDBDocumentID id) {
		return resourceCache.getResourceKeyFromDocId(id, true);
	}

	@Override
	public ResourceKey getResourceKeyByIntegerId(Integer id) {
		// Authorization is checked when resolving the integer id, so the second lookup passes
		// false and does not check again.
		XDBDocumentID docId = getResourceCache().getDocIdFromResourceIntId(id, true);
		if (docId == null) {
			return null;
		}
		return getResourceCache().getResourceKeyFromDocId(docId, false);
	}

	@Override
	public ResourceKey getResourceKeyByUUID(String uuid) {
		return getResourceKeyByUUID(UUID.fromString(uuid));
	}

	@Override
	public ResourceKey getResourceKeyByUUID(UUID uuid) {
		return resourceCache.getResourceKeyFromResourceUUID(uuid, true);
	}

	@Override
	public ResourceKey resourceKeyByUUID(UUID id) {
		// Same lookup as getResourceKeyByUUID but with authorization turned off.
		return resourceCache.getResourceKeyFromResourceUUID(id, false);
	}

	@Override
	public List<XDBDocumentID> getRelatedDocsByUUID(String uuid, String relation) {
		return getRelatedDocsByUUID(UUID.fromString(uuid), relation);
	}

	@Override
	public List<XDBDocumentID> getRelatedDocsByUUID(UUID uuid, String relation) {
		// An unknown UUID yields an empty list rather than null, so callers can iterate the result
		// directly.
		XDBDocumentID docId = getIdByUUID(uuid);
		if (docId == null) {
			return Collections.emptyList();
		}
		return getRelatedDocsByDocId(docId, relation);
	}

	@Override
	public List<XDBDocumentID> getInverseRelatedDocsByUUID(String uuid, String relation) {
		return getInverseRelatedDocsByUUID(UUID.fromString(uuid), relation);
	}

	@Override
	public List<XDBDocumentID> getInverseRelatedDocsByUUID(UUID uuid, String relation) {
		XDBDocumentID docId = getIdByUUID(uuid);
		if (docId == null) {
			return Collections.emptyList();
		}
		// Inverse lookups go through the public three-argument overload with authorize true, while
		// forward lookups use the private two-argument overload, which also authorizes.
		return getInverseRelatedDocsByDocId(docId, relation, true);

	}

	@Override
	public List<XDBDocumentID> getRelatedDocsByIntegerId(Integer id, String relation) {
		XDBDocumentID docId = getIdByIntegerId(id);
		if (docId == null) {
			return Collections.emptyList();
		}
		return getRelatedDocsByDocId(docId, relation);
	}

	@Override
	public List<XDBDocumentID> getInverseRelatedDocsByIntegerId(Integer id, String relation) {
		XDBDocumentID docId = getIdByIntegerId(id);
		if (docId == null) {
			return Collections.emptyList();
		}
		return getInverseRelatedDocsByDocId(docId, relation, true);
	}

	@Override
	public List<XDBDocumentID> getChildrenByUUID(String uuid) {
		return getChildrenByUUID(UUID.fromString(uuid));
	}

	@Override
	public List<XDBDocumentID> getChildrenByUUID(UUID uuid) {
		return getRelatedDocsByUUID(uuid, "CHILD");
	}

	@Override
	public List<XDBDocumentID> getChildrenByIntegerId(Integer id) {
		// Works on integer ids: child int ids come from getRelatedIntIdsByIntId and are converted
		// to document ids without a second authorization. For example, child ids 5 and 9, where
		// only 5 maps to a document id, give a one-element list.
		List<XDBDocumentID> retVal = new ArrayList<XDBDocumentID>();
		List<Integer> childrenIdList = getRelatedIntIdsByIntId(id, "CHILD");
		if (childrenIdList == null || childrenIdList.isEmpty()) {
			return retVal;
		}
		for (Integer childId : childrenIdList) {
			XDBDocumentID xId = resourceCache.getDocIdFromResourceIntId(childId, false);
			if (xId != null) {
				retVal.add(xId);
			}
		}
		return retVal;
	}

	@Override
	public List<XDBDocumentID> getActiveChildrenByIntegerId(Integer id) {
		XDBDocumentID docId = getIdByIntegerId(id);
		if (docId == null) {
			return Collections.emptyList();
		}
		// The third argument true restricts the result to active children, unlike
		// getRelatedDocsByDocId, which passes false.
		return resourceCache
						.getRelatedDocuments(docId, "CHILD", true, true);
	}

	@Override
	public List<XDBDocumentID> getParentsByUUID(String uuid) {
		return getParentsByUUID(UUID.fromString(uuid));
	}

	@Override
	public List<XDBDocumentID> getParentsByUUID(UUID uuid) {
		return getInverseRelatedDocsByUUID(uuid, "CHILD");
	}

	@Override
	public List<XDBDocumentID> getActiveParentsByIntegerId(Integer id) {
		XDBDocumentID docId = getIdByIntegerId(id);
		if (docId == null) {
			return Collections.emptyList();
		}
		// Active-only counterpart of getParentsByUUID, keyed by integer id.
		return resourceCache.getInverseRelatedDocuments(docId,
				"CHILD", true, true);
	}

	@Override
	public List<XDBDocumentID> getRelatedDocsByDocId(XDBDocumentID docId, String relation,
			boolean authorize) {
		// The third argument false means children in any state are returned; the caller chooses
		// authorization.
		return resourceCache.getRelatedDocuments(docId, relation, false, authorize);
	}

	@Override
	public List<XDBDocumentID> getInverseRelatedDocsByDocId(XDBDocumentID docId, String relation,
			boolean authorize) {
		return resourceCache.getInverseRelatedDocuments(docId, relation, false, authorize);
	}

	/**
	 * Retrieve the document IDs related to docId through the given relation,
	 * with user authorization applied.
	 * 
	 * @param docId
	 *            the document whose related documents are searched
	 * @param relation
	 *            the relation to follow
	 * @return a list of document id following the relation, or an empty list if
	 *         either argument is null
	 */
	private List<XDBDocumentID> getRelatedDocsByDocId(XDBDocumentID docId, String relation) {
		// A null relation is treated as no match and gives an empty list instead of being passed
		// to the cache.
		if (docId == null || relation == null) {
			return Collections.emptyList();
		}
		return resourceCache.getRelatedDocuments(docId, relation, false, true);
	}

	@Override
	public List<Integer> getRelatedIntIdsByIntId(Integer id, String relation) {
		// Null id or relation gives an empty list before the cache is consulted.
		if (id == null || relation == null) {
			return Collections.emptyList();
		}
		return resourceCache.getRelatedIntIds(id, relation, false, true);
	}

	@Override
	public XDBDocumentID getIdByResourceKey(ResourceKey key) {
		return resourceCache.getDocIdFromResourceKey(key, true);
	}

	@Override
	public Map<XDBDocumentID, ResourceKey> getResourcesByKindKeys(Set<ResourceKindKey> resKndKeys) {
		if (resKndKeys == null || resKndKeys.isEmpty()) {
			// Null or empty input yields null here, not an empty map as in the other lookups.
			return null;
		}
		// TreeMap keeps the result ordered by XDBDocumentID, which therefore must be comparable.
		Map<XDBDocumentID, ResourceKey> result = new TreeMap<>();
		Map<XDBDocumentID, ResourceKey> docIdMap = resourceCache.getDocIdMap(true);
		// Scans the whole authorized document map and builds a ResourceKindKey for each entry. For
		// example, a key with adapter kind A and resource kind K is kept only when (A, K) is in
		// resKndKeys.
		for (Map.Entry<XDBDocumentID, ResourceKey> entry : docIdMap.entrySet()) {
			ResourceKey resourceKey = entry.getValue();
			ResourceKindKey resKndKey = new ResourceKindKey(resourceKey.getAdapterKind(),
					resourceKey.getResourceKind());
			if (resKndKeys.contains(resKndKey)) {
				result.put(entry.getKey(), resourceKey);
			}
		}
		return result;
	}

	@Override
	public void handleInsert(ResourceData obj) {
		resourceCache.processAdd(obj);
	}

	@Override
	public void handleInsert(Collection<ResourceData> resources) {
		// The collection goes through the cache's batch add path with the flag set to true.
		resourceCache.processAddCollection(resources, true);
	}

	@Override
	public void handleUpdate(ResourceData changed) {
		resourceCache.processUpdate(changed);
	}

	@Override
	public void handleDelete(Collection<XDBDocumentID> ids) {
		resourceCache.processDelete(ids);
	}

	@Override
	public void handleRemoveRelations(XDBDocumentID id, Collection<RelationResourceId> relations,
			Date updateTime) {
		resourceCache.processRemoveRelations(id, relations);
	}

	@Override
	public void handleAddRelations(XDBDocumentID id, Collection<RelationResourceId> relations,
			Date updateTime) {
		// Wraps the single id and its relations in a one-entry map so the cache's batch add path
		// handles both overloads; the relations are copied into a new list.
		Map<XDBDocumentID, List<RelationResourceId>> updateRelationMap = new HashMap<XDBDocumentID, List<RelationResourceId>>(
						1);
		updateRelationMap.put(id, new ArrayList<RelationResourceId>(relations));
		resourceCache.processAddRelations(updateRelationMap);
	}

	@Override
	public void handleAddRelations(Map<XDBDocumentID, List<RelationResourceId>> newRelations,
			Date updateTime) {
		resourceCache.processAddRelations(newRelations);
	}

	@Override
	public void handleSetRelations(XDBDocumentID id, Collection<RelationResourceId> relations,
			Date updateTime) {
		resourceCache.processSetRelations(id, relations);
	}

	@Override
	public Map<XDBDocumentID, ResourceKey> getMatchingResourceKeys(
			Collection<ResourceKeyUuid> searchKeys) {
		// Null or empty search keys short-circuit to an immutable empty map.
		if (searchKeys == null || searchKeys.size() == 0) {
			return Collections.emptyMap();
		}
		return resourceCache.getMatchingResourceKeys(searchKeys, true);
	}

	@Override
	public Map<XDBDocumentID, Set<XDBDocumentID>> queryChildRelationships(
			Collection<XDBDocumentID> parentIds, boolean onlyActiveStates) {
		if (parentIds == null || parentIds.size() == 0) {
			return Collections.emptyMap();
		}
		// Every parent gets an entry, including those without children, which map to an immutable
		// empty set; repeated children collapse into one set element.
		Map<XDBDocumentID, Set<XDBDocumentID>> retVal = new HashMap<XDBDocumentID, Set<XDBDocumentID>>();
		for (XDBDocumentID parent : parentIds) {
			List<XDBDocumentID> children = resourceCache.getRelatedDocuments(parent,
					"CHILD", onlyActiveStates, true);
			if (children == null || children.size() == 0) {
				retVal.put(parent, Collections.<XDBDocumentID> emptySet());
			} else {
				retVal.put(parent, new HashSet<XDBDocumentID>(children));
			}
		}
		return retVal;
	}

	@Override
	public Map<XDBDocumentID, Set<XDBDocumentID>> queryParentRelationships(
			Collection<XDBDocumentID> childIds, boolean onlyActiveStates) {
		if (childIds == null || childIds.size() == 0) {
			return Collections.emptyMap();
		}
		// Mirror of queryChildRelationships using inverse CHILD lookups, so each child maps to its
		// set of parents.
		Map<XDBDocumentID, Set<XDBDocumentID>> retVal = new HashMap<XDBDocumentID, Set<XDBDocumentID>>();
		for (XDBDocumentID child : childIds) {
			List<XDBDocumentID> parents = resourceCache.getInverseRelatedDocuments(child,
					"CHILD", onlyActiveStates, true);
			if (parents == null || parents.size() == 0) {
				retVal.put(child, Collections.<XDBDocumentID> emptySet());
			} else {
				retVal.put(child, new HashSet<XDBDocumentID>(parents));
			}
		}
		return retVal;
	}

	@Override
	public Set<UUID> retrieveParentRelationship(UUID childId) {
		// Authorized inverse CHILD lookup keyed by UUID, returning parent UUIDs.
		return resourceCache.getInverseRelatedIds(childId, "CHILD",
				true);
	}

	@Override
	public Set<UUID> retrieveChildRelationship(UUID parentId) {
		return resourceCache.getRelatedIds(parentId, "CHILD", true);
	}

	public void purge() {
		resourceCache.purgeAllCaches();
	}

	public String printCache(Set<String> regionNames) {
		return resourceCache.printCache(regionNames);
	}

	@Override
	public ResourceCache getResourceCache() {
		return resourceCache;
	}

	@Override
	public Set<XDBDocumentID> getResourcesForAdapter(XDBDocumentID adapterId) {
		return resourceCache.getResourcesForAdapter(adapterId, true);
	}

	@Override
	public Set<XDBDocumentID> getAdaptersForResource(XDBDocumentID resourceId) {
		return resourceCache.getAdaptersForResource(resourceId);
	}

	@Override
	public Integer getTotalResourceCount() {
		return resourceCache.getTotalResourceCount();
	}
	
	@Override
	public XDBDocumentID getDocIdFromResourceIntId(Integer resourceIntId, boolean authorizeUser){
		return resourceCache.getDocIdFromResourceIntId(resourceIntId, authorizeUser);
	}

	@Override
	public Map<XDBDocumentID, ResourceKey> getDocIdMap(){
		return resourceCache.getDocIdMap(true);
	}

	@Override
	public Map<XDBDocumentID, Set<XDBDocumentID>> getAdapterIdMap() {
		return resourceCache.getAdapterIdMap(true);
	}

	@Override
	public Map<ResourceKey, XDBDocumentID> getResourceKeyMap(boolean authorizeUser){
		return resourceCache.getResourceKeyMap(authorizeUser);
	}

	@Override
	public Set<String> filterResourcesForAI(XDBDocumentID aiId, Collection<String> uuidSet, Collection<CommonConstants.ResourceStateEnum> states){
		// Each string is parsed as a UUID and mapped to an internal id; unknown UUIDs and entries
		// missing from the cache are skipped. The state is read for the internal id of aiId. A
		// null states collection accepts every resolved resource. For example, states {A} keeps a
		// UUID whose state for aiId is A and drops one in state B.
		Set<String> retVal = new HashSet<String>();
		for(String uuidIn : uuidSet){
			Integer internalId = resourceCache.getInternalId(UUID.fromString(uuidIn));
			if(internalId != null){
				CachedResourceData data = resourceCache.getCachedResData(internalId, false);
				if(data != null){
					CommonConstants.ResourceStateEnum aiState = data.getTransientState(aiId.getInternalId());
					if(states == null || states.contains(aiState)){
						retVal.add(uuidIn);
					}
				}
			}
		}
		return retVal;
	}

	@Override
	public List<XDBDocumentID> getResourceIdByCredentialId(
			Collection<UUID> credIds) {
		if (credIds == null || credIds.isEmpty()) {
			return Collections.emptyList();
		}

		List<XDBDocumentID> retVal = new ArrayList<XDBDocumentID>();
		// Full scan of all cached resources without authorization; only resources whose
		// credentialId is in credIds and that map to a document id are returned.
		for (CachedResourceData data : resourceCache.getAllCachedResourceData(false)) {
			if (data.credentialId != null && credIds.contains(data.credentialId)) {
				XDBDocumentID id = resourceCache.getDocIdFromResourceIntId(data.getIntId(), false);
				if (id != null) {
					retVal.add(id);
				}
			}
		}

		return retVal;
	}

	public List<UUID> getSortedUUID() {
		long before = System.currentTimeMillis();

		try {
			// Returns a new sorted list in natural UUID order; the finally block still logs the
			// elapsed time if sorting throws, at info level above 5000 ms and at debug level
			// otherwise.
			return Ordering.natural().sortedCopy(getResourceCache().getAllResourceUUIDs());

		} finally {
			long totalTime = System.currentTimeMillis() - before;
			if (totalTime > 5000) {
				logger.info("Total time taken to sort all UUID(s) = {} ms.", totalTime);
			} else {
				logger.debug("Total time taken to sort all UUID(s) = {} ms.", totalTime);
			}
		}
	}

	@Override
	public Set<Integer> getAllResourceIds() {
		// Wrapped in a new HashSet so the caller gets its own set of all integer ids, read without
		// authorization.
		return new HashSet<Integer>(resourceCache.getAllResourceIntegerIds(false));
	}

	@Override
	public Set<Integer> filteredByActiveResources(Collection<Integer> resourceIdSet) {
		return resourceCache.filteredByActiveResources(resourceIdSet);
	}

	@Override
	public Set<UUID> getAllResourceUUIDs() {
		return new HashSet<>(resourceCache.getAllResourceUUIDs());
	}

	@Override
	public Map<UUID, List<Pair<UUID, ResourceKey>>> getChildrenForParents(Collection<UUID> parents) {
		return resourceCache.getRelatedIds(parents, "CHILD", true);
	}

	@Override
	public CachedResourceData fetchById(Integer id) {
		// Read without authorization; a found entry is returned as a new CachedResourceData built
		// from it, not the cached instance itself.
		CachedResourceData data = resourceCache.getCachedResData(id, false);
		if(data != null){
			return new CachedResourceData(data);
		}
		return data;
	}

	
	@Override
	public CachedResourceData fetchById(XDBDocumentID id) {
		// Uses the internal id of the document id, so a null id throws NullPointerException.
		return fetchById(id.getInternalId());
	}

	@Override
	public Map<CachedResourceData, List<CachedResourceData>> queryChildRelationships(
			Collection<Integer> sourceResourceIds, String relation) {
		if (sourceResourceIds == null || sourceResourceIds.isEmpty() ) {
			return Collections.emptyMap();
		}
		// Keyed by CachedResourceData built by fetchById; parent ids missing from the cache are
		// skipped, and parents with no relations of the given type still get an empty list.
		Map<CachedResourceData, List<CachedResourceData>> retVal = new HashMap<CachedResourceData, List<CachedResourceData>>();

		for (Integer parentId : sourceResourceIds) {
			CachedResourceData key = fetchById(parentId);
			if (key == null) {
				continue;
			}
			List<CachedResourceData> children = retVal.get(key);

			if (children == null) {
				children = new ArrayList<CachedResourceData>();
				retVal.put(key, children);
			}

			Set<CachedRelationResourceId> childrenIds = key.getRelations(relation);

			if (childrenIds == null || childrenIds.isEmpty()) {
				continue;
			}
			for (CachedRelationResourceId oneChildId : childrenIds) {
				// Each related resourceId is converted with Integer.valueOf and fetched again; ids
				// not in the cache are left out of the list.
				CachedResourceData oneChild = fetchById(Integer.valueOf(oneChildId.resourceId));
				if (oneChild != null) {
					children.add(oneChild);
				}
			}
		}
		return retVal;
	}

	@Override
	public Set<RelationResourceId> getRelationResourceIds(XDBDocumentID id) {
		// Children come from the authorized UUID lookup, and each becomes a CHILD relation of type
		// CONTAINER; relations of other types are not included.
		List<XDBDocumentID> results = getChildrenByUUID(id.getUUID());
		Set<RelationResourceId> relationsIds = new HashSet<RelationResourceId>();
		if(results != null && results.size() > 0){
			for(XDBDocumentID childId : results){
				relationsIds.add(new RelationResourceId("CHILD",  
																RelationType.CONTAINER, childId));
			}
		}
		return relationsIds;
	}

	@Override
	public boolean hasState(Integer resourceId, Set<CommonConstants.ResourceStateEnum> interestedStates, boolean authorize){
		// Invalid input throws instead of returning false, while a resource the cache does not
		// return gives false.
		if(resourceId == null || interestedStates == null || interestedStates.isEmpty()){
			throw new IllegalArgumentException("resourceId and interestedStates cannot be null or empty.");
		}
		CachedResourceData cachedResData = resourceCache.getCachedResData(resourceId, authorize);
		if(cachedResData == null){
			return false;
		}
		Set<CommonConstants.ResourceStateEnum> states = cachedResData.getStates(); 
		assert states != null;
		// Returns true on the first state found in interestedStates; for example, states {A, B}
		// with interestedStates {B} return true.
		for(CommonConstants.ResourceStateEnum state :states){
			if(interestedStates.contains(state)){
				return true;
			}
		}
		return false;
	}

	@Override
	public Set<Integer> getActiveResourceIdsFromSet(Set<Integer> targetIds) {
		return resourceCache.getActiveResourceIdsFromSet(targetIds);
	}
}
