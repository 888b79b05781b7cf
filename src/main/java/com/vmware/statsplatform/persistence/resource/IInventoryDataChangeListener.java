package com.vmware.statsplatform.persistence.resource;

import java.util.Set;

/**
 * This API is for other platform components to notify about inventory relationship changes
 *
 */
public interface IInventoryDataChangeListener {

    /**
     * Relationship of the resource are added during this call
     * These are the reference and template relations
     *
     * @param resourceId
     * @param relatedResources
     */
    void handleAddRelationship(Integer resourceId, Set<Integer> relatedResources);

    /**
     * Relationship of the resource are removed during this call
     * These are the reference and template relations
     *
     * @param resourceId
     * @param relatedResources
     */
    void handleRemoveRelationship(Integer resourceId, Set<Integer> relatedResources);

    /**
     * These are the reference and template relations part of relationSet
     *
     * @param resourceId
     * @param old old relation Set
     * @param existing existing relation Set
     */
    void handleUpdateRelationship(Integer resourceId, Set<Integer> old, Set<Integer> existing);

    /**
     * Name of the listener
     *
     */
    String getName();
}
