package com.vmware.statsplatform.persistence.resource;

import com.vmware.vcops.platform.common.XDBDocumentID;

import java.util.Collection;

/**
 * This API is to notify about resource addition/deletion/updation changes 
 *
 */
public interface IResourceDataChangeListener {

    /**
     * Indicates the new resource that was added to the system.
     *
     * @param resourceData
     */
    void handleInsert(ResourceData resourceData);

    /**
     * Indicates that the resource is being updated in the system.
     *
     * @param resourceData
     */
    void handleUpdate(ResourceData resourceData);

    /**
     * Indicates the resources that were deleted.
     *
     * @param resourcesId
     */
    void handleDelete(Collection<XDBDocumentID> resourcesId);

    /**
     * Indicates the new resources that were added to the system.
     *
     * @param newResources
     */
    void handleInsert(Collection<ResourceData> newResources);

}
