package com.vmware.statsplatform.persistence;

/**
 * Syncable is an abstraction for list objects that can be synchronized across
 * multiple hosts. Synchronization is generally a two step process
 * (request/receive) in which the receiving node uses the Syncable interface to
 * determine if the incoming Syncable object is newer than the local Syncable
 * object
 * 
 */
public interface Syncable<T> {
    /**
     * Determine if the passed in object is newer than the local instance
     * 
     * @param entity
     * @return True if the passed in object is newer than the local instance
     */
    boolean newer(T entity);
};
