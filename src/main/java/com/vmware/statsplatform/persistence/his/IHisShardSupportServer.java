package com.vmware.statsplatform.persistence.his;

import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.api.model.common.result.Result;
import com.vmware.vcops.platform.common.XDBDocumentID;

import java.util.List;

/**
 * The shard support APIs that might be needed by other servers.
 *
 */
public interface IHisShardSupportServer {
   /**
    * Retrieve the synchronization state of a resource.
    *
    * @param resourceuuid The resource UUID for which to get the synchronization status.
    * @return The synchronization data associated with the resource UUID.
    */
   public Result<HisResourceSyncState> retrieveSyncState(String resourceuuid);

   /**
    * Serialization is used by shard synchronization to set aside the full state of a resource that will subsequently be put into another shard.
    *
    * @param resourceuuid The resource UUID.
    * @param recipe The serialization specification.
    * @return The serialized resource.
    */
   public Result<HisSerializedResource> serializeResource(String resourceuuid, HisResourceSyncState.Recipe recipe);

   /**
    * serialize a resource for synchronization
    * 
    * @param uuid
    * @param syncState
    * @return The serialized resource.
    */
   public Result<HisSerializedResource> serializeResourceForSync(String uuid, HisResourceSyncState syncState);

   /**
    * Deserialization is used by shard synchronization to reconstitute and synchronize a resource that is being added to the current shard.
    *
    * @param res The serialized resource description.
    */
   public PlatformResult deserializeResource(HisSerializedResource res);

   /** 
    * Remove resource data from a shard data based on the resource UUID. The implementation should do all the work in an asynchronous manner.
    * 
    * @param resourceuuid The resource UUID for which to remove data.
    */
   public PlatformResult removeResourceData(String resourceuuid);

   /** 
    * Remove resource data from a shard data based on the resource integer ID. The implementation should do all the work in an asynchronous manner.
    * 
    * @param resourceIntID The resource integer ID for which to remove data.
    */
   public PlatformResult removeResourceData(int resourceIntID);

   /**
    * Retrieve resource document ID from UUID. 
    * 
    * @param resourceuuid The UUID.
    * @return The resource document ID.
    */
   public Result<XDBDocumentID> retrieveDocumentId(String resourceuuid);

   /**
    * Retrieve resource document ID from integer ID. 
    * 
    * @param resourceIntID The integer ID.
    * @return The resource document ID.
    */
   public Result<XDBDocumentID> retrieveDocumentId(int resourceIntID);

   /**
    * Get a list of changelogs.
    * 
    * @param resourceuuid The resource UUID for which to get changes.
    * @param earliest The earliest change to get.
    * @param latest the table item after the latest to get.
    */
   @Deprecated
   public Result<List<HisChangeLogDb>> retrieveHisChangelogBatch(String resourceuuid, long earliest, long latest);

   /**
    * Write changelogs to the database.
    *
    * @param batch The changelog "batch" to write to the database.
    * @return Number of batches the changelog has been divided into.
    */
   @Deprecated
   public Result<Long> writeHisChangelogBatch(List<HisChangeLogDb> batch);
}
