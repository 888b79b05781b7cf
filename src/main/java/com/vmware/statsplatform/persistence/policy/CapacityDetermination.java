package com.vmware.statsplatform.persistence.policy;

import java.io.Serializable;

/**
 * The capacity determination, "Total" or "Usable"
 *
 */
public enum CapacityDetermination implements Serializable {
	/**
	 * Serialized by constant name, so renaming a constant breaks reading previously stored data.
	 */
	TOTAL,
	USABLE;
}
