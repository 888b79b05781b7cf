package com.vmware.statsplatform.persistence.resource;

import com.vmware.vcops.platform.api.model.common.ResourceKeyUuid;
import com.vmware.vcops.platform.common.LDUID;
import com.vmware.vcops.platform.common.XDBDocumentID;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Resolves resources by ResourceKey, by UUID (as a String or a UUID) or by LDU plus integer id.
 * Integer ids are always passed together with an LDUID here, unlike the caching service, which
 * takes integer ids alone. Each single-result lookup documents null when nothing is found, so
 * callers must null-check. The String and UUID overloads are paired, so a contract change to one
 * should be mirrored in the other. In getParentChildResources, depth 0 walks all levels and depth
 * above 0 stops after that many levels. Its two overloads differ only in whether statKey is a
 * String or a UUID. getIdByResourceKey documents returning the first occurrence, so a key with
 * several documents yields just one of them.
 */
public interface IGlobalResourceDataService {

    /**
     * the id used by the current instance, should be the active node's master
     * node id
     * 
     * @return
     */
    public LDUID getThisLDUId();

    /**
     * Get LDUID by ResourceKey, return null if not found
     * 
     * @param key
     * @return
     */
    public LDUID getLDUId(ResourceKey key);

    /**
     * Get LDUID by UUID String, return null if not found
     * 
     * @param uuidString
     * @return
     */
    public LDUID getLDUId(String uuidString);

    /**
     * Get LDUID by UUID, return null if not found
     * 
     * @param uuid
     * @return
     */
    public LDUID getLDUId(UUID uuid);

    /**
     * Get XDBDocumentID by UUID String, return null if not found
     * 
     * @param uuidString
     * @return
     */
    public XDBDocumentID getIdByUUID(String uuidString);

    /**
     * Get XDBDocumentID by UUID, return null if not found
     * 
     * @param uuid
     * @return
     */
    public XDBDocumentID getIdByUUID(UUID uuid);

    /**
     * Get XDBDocumentID by ldu and integerId, return null if not found
     * 
     * @param ldu
     * @param integerId
     * @return
     */
    public XDBDocumentID getIdByIntegerId(LDUID ldu, Integer integerId);

    /**
     * Get ResourceKey for documentId, return null if not found
     * 
     * @param documentId
     * @return
     */
    public ResourceKey getResourceKey(XDBDocumentID documentId);

    /**
     * Query children as an array of XDBDocumentIds for a parent as represented
     * by the UUID string
     * 
     * @param uuidString
     * @return
     */
    public List<XDBDocumentID> getChildren(String uuidString);

    /**
     * Query children as an array of XDBDocumentIds for a parent as represented
     * by the UUID
     * 
     * @param uuid
     * @return
     */
    public List<XDBDocumentID> getChildren(UUID uuid);

    /**
     * Query children as an array of XDBDocumentids for a parent as represented
     * by the LDU and integer id
     * 
     * @param ldu
     * @param integerId
     * @return
     */
    public List<XDBDocumentID> getChildren(LDUID ldu, Integer integerId);

    /**
     * Query parents, given a child resource uuid
     * 
     * @param uuidString
     * @return
     */
    public List<XDBDocumentID> getParents(String uuidString);

    /**
     * Query parents, given a child resource uuid
     * 
     * @param uuid
     * @return
     */
    public List<XDBDocumentID> getParents(UUID uuid);

    /**
     * Query parents/children, given a set of parent/child resource uuids.
     * 
     * 
     * If depth == 0 - get all parents/children starting from uuidSet If depth >
     * 0 - get parents/children for depth levels starting from uuidSet ignoring
     * resources specified by ignoreIds
     * 
     * @return
     */
    public Set<String> getParentChildResources(final Set<LDUID> ldUIds, final String statKey,
            final boolean isParentType, final boolean isChildType, final int depth,
            final Set<Integer> targetResourceKinds, final Set<String> targetAdapterKinds);

    /**
     * Query parents/children, given a set of parent/child resource uuids.
     * 
     * 
     * If depth == 0 - get all parents/children starting from uuidSet If depth >
     * 0 - get parents/children for depth levels starting from uuidSet ignoring
     * resources specified by ignoreIds
     * 
     * @return
     */
    public Set<String> getParentChildResources(final Set<LDUID> ldUIds, final UUID statKey,
            final boolean isParentType, final boolean isChildType, final int depth,
            final Set<Integer> targetResourceKinds, final Set<String> targetAdapterKinds);

    /**
     * Query the first occurrence XDBDocumentID
     * @param key
     * @return
     */
    public XDBDocumentID getIdByResourceKey(ResourceKey key);

    /**
     * Query the RelationStore to get resource matching RelationshipType
     * @param keys
     * @return
     */
    public Map<XDBDocumentID, ResourceKey> getMatchingResourceKeys(Collection<ResourceKeyUuid> keys);

}
