package com.vmware.statsplatform.persistence.global;

import com.vmware.statsplatform.persistence.exception.GlobalDataPersistenceException;

import java.util.Map;
import java.util.Set;

/**
 * The global key-value store: namespaces of {@link IGlobalSerializable} values stored under their
 * unique keys, with string metadata for queries, and raw blobs. A versionCheck write fails with a
 * GlobalDataVersionMismatchException when a stored version differs from the value's version;
 * other failures throw GlobalDataPersistenceException.
 */
public interface GlobalKvStore {

	/** How the conditions of a metadata query are combined. */
	public enum MetadataQueryOperator {
		AND,
		OR
	}

	/** Sorting order of a paginated metadata query. */
	public enum PaginateOrderBySortingOrder {
		ASC,
		DESC
	}

	public void deleteAllEntries(String namespace);

	public void createNamespace(String namespace);

	public boolean checkIfNamespaceExists(String namespace);

	/** Adds metadata keys that values of the namespace can be queried by. */
	public void addMetadata(String namespace, Set<String> keys);

	public void putWithMetadata(String namespace, IGlobalSerializable value, Map<String, String> metadataMap, boolean versionCheck);

	public void put(String namespace, IGlobalSerializable value, boolean versionCheck);

	/** Returns the value stored under key, or null. */
	public IGlobalSerializable get(String namespace, String key);

	/** Returns the metadata of every entry of the namespace, by key. */
	public Map<String, Map<String, String>> getAllMetadata(String namespace);

	public Map<String, IGlobalSerializable> queryByMetadata(String namespace, String metadataKey, String metadataValue);

	public Map<String, IGlobalSerializable> queryByMetadata(String namespace, Map<String, String> metadata, MetadataQueryOperator relation);

	public Map<String, IGlobalSerializable> batchGet(String namespace, Set<String> keys);

	/** Puts putValues (all with metadataForPut) and deletes deleteKeys in one batch. */
	public void batchAction(String namespace, Set<IGlobalSerializable> putValues, Map<String, String> metadataForPut, Set<String> deleteKeys, boolean versionCheck);

	public void batchPutDelete(String namespace, Set<IGlobalSerializable> putValues, Map<String, String> metadataForPut, Set<IGlobalSerializable> deleteValues, boolean versionCheck);

	public void batchPutDelete(String namespace, Map<IGlobalSerializable, Map<String, String>> putWithMetadataValues, Set<IGlobalSerializable> deleteValues, boolean versionCheck);

	public void batchPutDeleteKeys(String namespace, Map<IGlobalSerializable, Map<String, String>> putWithMetadataValues, Set<String> deleteKeys, boolean versionCheck);

	/** Returns the values whose keys start with startsWith (ignoring case). */
	public Map<String, IGlobalSerializable> queryStartsWith(String namespace, String scope, String startsWith);

	public Set<String> getAllKeys(String namespace);

	public void storeBlob(String namespace, String key, byte[] content) throws GlobalDataPersistenceException;

	/** Returns the blob stored under key, or null. */
	public byte[] getBlob(String namespace, String key);

	public void deleteBlob(String namespace, String key) throws GlobalDataPersistenceException;
}
