package com.vmware.statsplatform.persistence.his;

import com.vmware.vcops.platform.common.XDBDocumentID;

import java.util.Map;
import java.util.Set;

/**
 * "Client" APIs that might be needed by a "shard" service to call across 
 * historical shard instances.
 * 
 */
public interface IHisShardClient extends IHistoricalDataService {
   /**
    * Given a collection of resources (by integer ID), get the database shard names on which the 
    * resources, time series data, and events exist. The data structure returned is a map with the 
    * main key being the shard number. The contained map is a set of map of that shard.
    * 
    * @param intIds The integer IDs of the resources.
    * @return The shard information. This consists of Integer:Map of String:Long entries.
    */
   public Map<Integer,Map<String, Long>> getShardingInfoForResources(Set<Integer> intIds);
   
   /**
    * Given a resource (by integer ID), get the full resource document ID object on which the 
    * resource exists.
    * 
    * @param intId The integer ID of the resource.
    * @return The ID of the resource.
    */
   public XDBDocumentID findDocumentId(int intId);

   /**
    * Given a resource (by string UUID), get the full resource document ID object on which the 
    * resource exists.
    * 
    * @param uuid The string UUID of the resource.
    * @return The ID of the resource.
    */
   public XDBDocumentID findDocumentId(String uuid);
   
   /**
    * Synchronize the data of a resource.
    * 
    * @param intId The integer ID of the resource.
    * @param serviceInstance The service instance ID of the resource.
    * @param distantDatabase The database from which to synchronize.
    */
   public void synchronizeResource(int intId, String serviceInstance, String distantDatabase);
   
   /**
    * Copy a resource and its data to another server.
    * 
    * @param intId The integer ID of the resource.
    * @param distantDatabase The database to which to copy the resource data.
    */
   public void copyResource(Integer intId, String distantDatabase);
  
   /**
    * Remove a resource and its associated data from a database.
    * 
    * @param intId The integer ID of the resource.
    * @param serviceInstance The service instance ID of the resource.
    */
   public void removeResourceData(int intId, String serviceInstance);
}
