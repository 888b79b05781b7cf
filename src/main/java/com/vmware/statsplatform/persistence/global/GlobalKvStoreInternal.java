/*
 * Declares blob-level operations: create, replica-aware create, update, get and delete, addressed
 * by namespace and key. Creates and updates carry string metadata and a byte payload. It also
 * declares maintenance calls (recover, sync, slice blob deletion) that report failures as
 * GlobalPersistenceSyncException.
 */
package com.vmware.statsplatform.persistence.global;

import com.vmware.statsplatform.persistence.exception.GlobalDataPersistenceException;
import com.vmware.statsplatform.persistence.exception.GlobalPersistenceSyncException;

import java.util.Map;

public interface GlobalKvStoreInternal {

	public void createBlobInternal(String namespace, String key, Map<String, String> metadata, byte[] data) throws GlobalDataPersistenceException;
	
	public void createNewBlobWithReplicaInfoInternal(String namespace, String key, Map<String, String> metadata, byte[] data, String replicaToIgnore) throws GlobalDataPersistenceException;

	public void updateBlobInternal(String namespace, String key, Map<String, String> metadata, byte[] data) throws GlobalDataPersistenceException;

	/**
	 * Unlike create and update, get and delete declare no checked exception.
	 */
	public byte[] getBlobInternal(String namespace, String key);
	
	public void deleteBlobInternal(String namespace, String key);
	
	public void recover() throws GlobalPersistenceSyncException;
	
	public void sync() throws GlobalPersistenceSyncException;
	
	public String getKVStoreInstanceName();

	public void handleDeleteBlobFromSlice() throws GlobalPersistenceSyncException;
}
