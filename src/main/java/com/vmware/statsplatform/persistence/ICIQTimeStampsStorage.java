/*
 * Declares get and set pairs for three timestamps stored per string key: last capacity
 * computation, last background capacity computation and last capacity pre-computation true time.
 * Getters return Long, while setters take a primitive long.
 */
package com.vmware.statsplatform.persistence;

public interface ICIQTimeStampsStorage {

   Long getLastCapacityComputationTime(final String key);
   void setLastCapacityComputationTime(final String key, long lastCapacityComputationTime);
   
   Long getLastBackgroundCapacityComputationTime(final String key);
   void setLastBackgroundCapacityComputationTime(final String key, long lastBackgroundCapacityComputationTime);

   Long getLastCapacityPreComputationTrueTime(final String key);
   void setLastCapacityPreComputationTrueTime(final String key, final long capacityPreComputationTrueTime);

}
