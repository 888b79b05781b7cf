package com.vmware.statsplatform.persistence.sharding;

import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.api.model.common.result.SyncStateResult;

import java.util.Collection;

/**
 * Shard server that copies data between nodes.
 *
 * @param <T> Data object received
 * @param <S> sync state object
 */
public interface EmbeddedShardingSupportServerInterface<T, S> {

   /**
    * This is the main method. It is created with the remote state. This function is executed on the local node to find the data identified as newer on the
    * local node. All UUIDs in the local remoteState that are newer in remoteState and older in localState will end up
    * in the requestData set.
    * Also, further processing is needed for the data in the local remoteState that have not been found in local state.
    *
    * @param remoteState SyncState to compare
    */
   SyncStateResult<T> processSyncState(final S remoteState);

   /**
    * Once a remote call has determined what data is missing/out of date on a node, it will be sent to this call to be ultimately saved.
    */
   PlatformResult apply(Collection<T> data);
}
