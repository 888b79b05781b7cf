package com.vmware.statsplatform.persistence.his;

import java.util.List;

/**
 * The shard support APIs that might be needed by other servers.
 *
 *
 */
public interface IHisShardSupportDataService {
   /**
    * Retrieve the synchronization state of a resource.
    * 
    * @param uuid The resource UUID for which to get the synchronization status.
    * @return The synchronization data associated with the resource UUID.
    */
   public HisResourceSyncState retrieveSyncState(String uuid);
  
   /**
    * Serialization is used by shard synchronization to set aside the full state 
    * of a resource that will subsequently be put into another shard.
    * 
    * @param resourceuuid The resource UUID.
    * @param recipe The serialization specification.
    * @return The serialized resource.
    */
   public HisSerializedResource serializeResource(String resourceuuid, HisResourceSyncState.Recipe recipe);

   /**
    * serialize a resource for synchronization
    * 
    * @param uuid
    * @param syncState
    * @return The serialized resource.
    */
   public HisSerializedResource serializeResourceForSync(String uuid, HisResourceSyncState syncState);

   /**
    * Deserialization is used by shard synchronization to reconstitute and
    * synchronize a resource that is being added to the current shard.
    * 
    * @param serializedResource The serialized resource description.
    */
   public void deserializeResource(HisSerializedResource serializedResource);

   /** 
    * Remove resource data from a shard data based on the resource UUID. The 
    * implementation should do all the work in an asynchronous manner.
    * 
    * @param uuid The resource UUID for which to remove data.
    */
   public void removeResourceData(String uuid);

   /** 
    * Remove resource data from a shard data based on the resource ID. The 
    * implementation should do all the work in an asynchronous manner.
    * 
    * @param intID The resource ID for which to remove data.
    */
   public void removeResourceData(int intID);

   /**
    * Get a list of changelogs (synchronously).
    * 
    * @param resourceuuid The resource UUID for which to get changes.
    * @param earliest The earliest change to get.
    * @param latest the table item after the latest to get.
    */
   public List<HisChangeLogDb> retrieveHisChangelogBatch(String resourceuuid, long earliest, long latest);

   /**
    * Write changelogs to the database.
    *
    * @param batch The changelog "batch" to write to the database.
    * @return Number of batches the changelog has been divided into.
    */
   public Long writeHisChangelogBatch(List<HisChangeLogDb> batch);
}
