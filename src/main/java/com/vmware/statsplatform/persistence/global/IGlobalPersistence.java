package com.vmware.statsplatform.persistence.global;

/**
 * Combines the global key-value store with change notification and adds shutdown.
 */
public interface IGlobalPersistence extends GlobalKvStore, KvStoreNotification {

	/** shutdown the persistence instance. */
	public void shutDown();

}
