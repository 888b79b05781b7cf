package com.vmware.statsplatform.persistence.resource;

import com.integrien.alive.common.util.CommonConstants;
import com.integrien.alive.common.util.Pair;
import com.vmware.statsplatform.persistence.cache.CachedResourceData;
import com.vmware.statsplatform.persistence.cache.ResourceCache;
import com.vmware.vcops.platform.api.model.common.ResourceKeyUuid;
import com.vmware.vcops.platform.common.ResourceKindKey;
import com.vmware.vcops.platform.common.XDBDocumentID;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Cache-backed lookups of resources and their relations. Integer ids are passed here without an
 * LDUID. Documented single-result getters return null on a miss. The exception is
 * resourceKeyByUUID, which returns an empty key carrying the UUID.
 */
public interface IResourceDataCachingService {

    /**
     * Get XDBDocumentID by UUID String, return null if not found
     *
     * @param uuidString
     * @return
     */
    XDBDocumentID getIdByUUID(String uuidString);

    /**
     * Get XDBDocumentID by UUID, return null if not found
     *
     * @param uuid
     * @return
     */
    XDBDocumentID getIdByUUID(UUID uuid);

    /**
     * Get XDBDocumentID by integer id, return null if not found
     *
     * @param integerId
     * @return
     */
    XDBDocumentID getIdByIntegerId(Integer integerId);

    /**
     * Returns the internal int ids for a set of UUIDs
     *
     * @param uuids
     * @return
     */
    Map<UUID, Integer> getUuidIntIds(Collection<UUID> uuids);

    /**
     * Get ResourceKey for documentId, return null if not found
     *
     * @param documentId
     * @return
     */
    ResourceKey getResourceKey(XDBDocumentID documentId);

    /**
     * Looks up by internal integer id rather than by document id or UUID.
     */
    ResourceKey getResourceKeyByIntegerId(Integer internalId);

    /**
     * Get ResourceKey for UUID, return null if not found
     *
     * @param uuidString
     * @return
     */
    ResourceKey getResourceKeyByUUID(String uuidString);

    /**
     * Get ResourceKey for UUID, return null if not found
     *
     * @param uuid
     * @return
     */
    ResourceKey getResourceKeyByUUID(UUID uuid);

    /**
     * Get the ResourceKey from UUID. If one is not found, return an empty key
     * with the UUID specified.
     *
     * @param uuid
     * @return
     */
    ResourceKey resourceKeyByUUID(UUID uuid);

    /**
     * Get all children documents for the specified parent
     *
     * @param parentUUID
     * @param relationType
     *            Must always be non-null.
     * @return
     */
    List<XDBDocumentID> getRelatedDocsByUUID(String parentUUID, String relationType);

    /**
     * Get all children documents for the specified parent
     *
     * @param parentUUID
     * @param relationType
     *            Must always be non-null.
     * @return
     */
    List<XDBDocumentID> getRelatedDocsByUUID(UUID parentUUID, String relationType);

    /**
     * Takes the same inputs as getRelatedDocsByUUID, but follows relationType in the inverse
     * direction.
     */
    List<XDBDocumentID> getInverseRelatedDocsByUUID(String parentUUID, String relationType);

    List<XDBDocumentID> getInverseRelatedDocsByUUID(UUID parentUUID, String relationType);

    List<XDBDocumentID> getRelatedDocsByIntegerId(Integer rsrcId, String relationType);

    /**
     * Same query as getRelatedDocsByIntegerId, but returns plain integer ids instead of document
     * ids.
     */
    List<Integer> getRelatedIntIdsByIntId(Integer rsrcId, String relationType);

    List<XDBDocumentID> getInverseRelatedDocsByIntegerId(Integer rsrcId, String relationType);

    List<XDBDocumentID> getChildrenByUUID(String parentUUID);

    List<XDBDocumentID> getChildrenByUUID(UUID parentUUID);

    List<XDBDocumentID> getChildrenByIntegerId(Integer rsrcId);

    /**
     * Children by integer id come in an unfiltered and an active-only form. Parents by integer id
     * are offered only as active.
     */
    List<XDBDocumentID> getActiveChildrenByIntegerId(Integer rsrcId);

    List<XDBDocumentID> getParentsByUUID(String childUUID);

    List<XDBDocumentID> getParentsByUUID(UUID childUUID);

    List<XDBDocumentID> getActiveParentsByIntegerId(Integer rsrcId);

    /**
     * Returns a subset of the input resource ids, containing only the active
     * ones, using a cached list of resource ids and state.
     *
     * @param ids
     * @return
     */
    Set<Integer> getActiveResourceIdsFromSet(Set<Integer> ids);

    /**
     * Reverse of getResourceKey(XDBDocumentID).
     */
    XDBDocumentID getIdByResourceKey(ResourceKey key);

    /**
     * Queries just a subset of resourceKeys, so is optimized for resources and
     * not for other types.
     *
     * @param resourceKinds
     * @return
     */
    Map<XDBDocumentID, ResourceKey> getResourcesByKindKeys(Set<ResourceKindKey> resourceKinds);

    Map<XDBDocumentID, ResourceKey> getMatchingResourceKeys(Collection<ResourceKeyUuid> rkUuidKeys);

    /**
     * Batch form over many document ids. Each map value is a Set, so duplicate relations collapse.
     */
    Map<XDBDocumentID, Set<XDBDocumentID>> queryChildRelationships(Collection<XDBDocumentID> parents, boolean onlyIds);

    /**
     * Parent-direction counterpart of queryChildRelationships, with the same parameters.
     */
    Map<XDBDocumentID, Set<XDBDocumentID>> queryParentRelationships(Collection<XDBDocumentID> parents, boolean onlyIds);

    /**
     * Single-UUID forms that return UUIDs rather than document ids.
     */
    Set<UUID> retrieveChildRelationship(UUID uuid);

    Set<UUID> retrieveParentRelationship(UUID uuid);

    /**
     * Exposes the underlying ResourceCache directly.
     */
    ResourceCache getResourceCache();

    /**
     * getResourcesForAdapter and getAdaptersForResource are the two directions of the
     * adapter-resource mapping. getAdapterIdMap returns the adapter-to-resources side as a whole.
     */
    Set<XDBDocumentID> getResourcesForAdapter(XDBDocumentID adapter);

    Set<XDBDocumentID> getAdaptersForResource(XDBDocumentID resource);

    /**
     * Returns the amount of resources in the cache
     *
     * @return
     */
    Integer getTotalResourceCount();

    /**
     * Retrieves the document id given the resource's integerID.
     *
     * @param resourceId
     * @return
     */
    XDBDocumentID getDocIdFromResourceIntId(Integer resourceId, boolean requiresActive);

    /**
     * Returns a map of docId to ResourceKey
     *
     * @return
     */
    Map<XDBDocumentID, ResourceKey> getDocIdMap();

    /**
     * Returns a map of adapter to resource docIds
     *
     * @return
     */
    Map<XDBDocumentID, Set<XDBDocumentID>> getAdapterIdMap();

    /**
     * Returns a map of resourceKey to DocId
     *
     * @return
     */
    Map<ResourceKey, XDBDocumentID> getResourceKeyMap(boolean activeOnly);

    /**
     * Gets the related resources for a given resourceKey and relation string.
     * Optionally can filter out non-active resourceIds
     *
     * @param key resourceKey to look up
     * @param relation
     * @param activeOnly
     * @return
     */
    List<XDBDocumentID> getRelatedDocsByDocId(XDBDocumentID key, String relation,
            boolean activeOnly);

    /**
     * @param key
     * @param relation
     * @param activeOnly
     * @return
     */
    List<XDBDocumentID> getInverseRelatedDocsByDocId(XDBDocumentID key, String relation,
            boolean activeOnly);

    /**
     * This function should be called by AI dao when fetching stats for a resource.
     * It makes certain that the resources are part of the list of resources requested.
     * It also filters the resources by given states.
     *
     * @param docId
     * @param resourcesList
     * @param resourceStateList
     * @return
     */
    Set<String> filterResourcesForAI(XDBDocumentID  docId,
            Collection<String> resourcesList,
            Collection<CommonConstants.ResourceStateEnum> resourceStateList);

    /**
     * Get resource id from reference credential id .
     * Credential is maintained in resource property.So its temporal first match will be returned.
     * Returns a list of XDBDocumentID
     *
     * @param credentialsUUIDList
     * @return
     */
    List<XDBDocumentID> getResourceIdByCredentialId(Collection<UUID> credentialsUUIDList);

    /**
     * Listeners receive added, removed and old/existing relation sets keyed by integer resource
     * id.
     */
    void addInventoryDataChangeListener(IInventoryDataChangeListener inventoryDataChangeListeners);

    Set<Integer> getAllResourceIds();

    /**
     * Accepts any Collection and returns a Set, so duplicate ids in the input appear once in the
     * result.
     */
    Set<Integer> filteredByActiveResources(Collection<Integer> resourceIds);

    Set<UUID> getAllResourceUUIDs();

    /**
     * Batch children lookup that returns a list of (UUID, ResourceKey) pairs per parent UUID.
     */
    Map<UUID, List<Pair<UUID, ResourceKey>>> getChildrenForParents(Collection<UUID> parentUUIDs);

    /**
     * The same cached record can be reached by integer id or by document id.
     */
    CachedResourceData fetchById(Integer resourceId);

    CachedResourceData fetchById(XDBDocumentID resourceId);

    /**
     * Overload taking integer ids and a named relationship. It returns CachedResourceData rather
     * than document ids.
     */
    Map<CachedResourceData, List<CachedResourceData>> queryChildRelationships(
            Collection<Integer> parents, String relationship);

    Set<RelationResourceId> getRelationResourceIds(XDBDocumentID docId);

    /**
     * Checks one resource against several states at once. excludeUnusableResources is a separate
     * switch from the states given.
     */
    boolean hasState(Integer resourceId, Set<CommonConstants.ResourceStateEnum> states,
            boolean excludeUnusableResources);
}
