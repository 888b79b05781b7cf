package com.vmware.statsplatform.persistence.global;

/**
 * Interface for registering listeners and unregistering listeners. Implementation 
 * should keep a map or listeners or lists of listeners in a set or use unique hash
 * code for storing listeners appropriately.
 */
public interface KvStoreNotification {
    
    /**
     * Register the listener for callbacks
     * @param listener
     */
    public void registerNotificationListener(IGlobalPersistenceLisenter listener);
    
    /**
     * Remove the listener from receiving notifications
     * @param listener
     */
    public void removeNotificationListener(IGlobalPersistenceLisenter listener);
}
