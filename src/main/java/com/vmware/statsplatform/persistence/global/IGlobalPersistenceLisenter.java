/*
 * Listener contract: change gets a map from key to ADDED, UPDATED or DELETED, where DELETE_ALL is
 * the key used for whole-namespace deletion.
 */
package com.vmware.statsplatform.persistence.global;

import java.util.Map;

public interface IGlobalPersistenceLisenter {
	static public enum ChangeType {
		ADDED, UPDATED, DELETED
	}

	static final String DELETE_ALL = "deleteAllEntries";

	public void change(Map<String, ChangeType> keys);

	public String getFilter();

	public boolean sendMeDeleteAll();

	public String getName();
}
