package com.vmware.statsplatform.persistence.global;

import java.util.Map;

/*
 * This interface exposes a method to let the GlobalKvStore notify local listeners
 * of changes to objects wherein the objects were persisted in their slices.
 */
public interface IChangeNotifier {
	/*
	 * Accepts a map of namespace to action map. The action map contains the key that was
	 * involved in the action and the corresponding ChangeType.
	 * This method exposes a way for a GlobalKvStore to notify local listeners on addition,
	 * update and deletion of objects to namespaces.
	 */
	public void notifyLocalListeners(Map<String, Map<String, IGlobalPersistenceLisenter.ChangeType>> actionPerformedOnNsMap);
	
}
