package com.vmware.statsplatform.persistence.global;

/**
 * The key-value store as the persistence layer serves it: the same requests as the underlying
 * store, with namespace changes serialized under a lock and successful writes broadcast to
 * change listeners (see GlobalPersistenceCassandraImpl).
 */
public interface KvStore extends com.vmware.vcops.kvstore.KvStore {
}
