package com.vmware.statsplatform.persistence.resource;

import com.vmware.statsplatform.persistence.IBasicDao;
import com.vmware.vcops.platform.common.XDBDocumentID;

import java.util.List;

/**
 * DAO for ResourceData keyed by XDBDocumentID. The generic IBasicDao operations use these two
 * types.
 */
public interface IBasicResourceDao extends IBasicDao<XDBDocumentID, ResourceData> {

    /**
     * Get ALL resource from DB. This could be an expensive operation, should
     * only be used when necessary, i.e. on system start up.
     * 
     * @return
     */
    List<ResourceData> getAllResources();

    /**
     * The identifiers filter arrives as a single String, not as a parsed collection, alongside the
     * adapter kind and resource kind keys.
     */
    List<ResourceData> getResources(String adapterKindKey, String resourceKindKey,
            String identifiers);

    /**
     * Get the resource by its internal id.
     * 
     * @param resourceInternalId
     * @return
     */
    ResourceData getByInternalId(Integer resourceInternalId);

    /**
     * Update the relationship for the resource.
     * Basic Relationship information in ResourceData will be updated
     * Named Relationship information will be inserted into NamedRelationship Store
     * 
     * @param resourceData resource to update
     */
    boolean insertOrUpdateResource(ResourceData resourceData);
}
