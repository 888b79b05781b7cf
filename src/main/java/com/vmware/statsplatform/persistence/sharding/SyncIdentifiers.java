package com.vmware.statsplatform.persistence.sharding;

import java.io.Serializable;

/**
 * Map value used to represent the sync state of an object in the map.
 */
public interface SyncIdentifiers<T> extends Comparable<T>, Serializable {
}
