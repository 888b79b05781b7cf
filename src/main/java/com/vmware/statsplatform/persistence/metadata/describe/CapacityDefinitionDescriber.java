/*
 * Merges the capacity definitions of a new adapter kind into those of an existing adapter kind,
 * changing the existing kind's list in place. The constructor gives either kind an empty list when
 * its list is null, so the update method can iterate both without null checks. The update method
 * matches definitions by key, ignoring case. Definitions found only in the new list are appended,
 * those found only in the existing list are removed, and those found in both are updated in place
 * from their new counterpart, so matched existing objects are kept.
 */
package com.vmware.statsplatform.persistence.metadata.describe;

import com.vmware.statsplatform.persistence.metadata.AdapterKind;
import com.vmware.statsplatform.persistence.metadata.CapacityDefinition;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

public class CapacityDefinitionDescriber {
	private AdapterKind exAdapterDescribe;
	private AdapterKind newAdapterDescribe;

	public CapacityDefinitionDescriber(AdapterKind exAdapterDescribe, AdapterKind newAdapterDescribe) {
		assert (exAdapterDescribe != null && newAdapterDescribe != null);
		if (exAdapterDescribe.getCapacityDefinitions() == null) {
			exAdapterDescribe.setCapacityDefinitions(new ArrayList<CapacityDefinition>());
		}
		this.exAdapterDescribe = exAdapterDescribe;
		if (newAdapterDescribe.getCapacityDefinitions() == null) {
			newAdapterDescribe.setCapacityDefinitions(new ArrayList<CapacityDefinition>());
		}
		this.newAdapterDescribe = newAdapterDescribe;
	}

	public void updateCapacityDefinitionDescribe() {
		// Case-insensitive TreeMaps treat keys such as "CPU" and "cpu" as one entry; if a list
		// holds two definitions with such keys, the later one replaces the earlier in the map.
		Map<String, CapacityDefinition> describeItems = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		Map<String, CapacityDefinition> newItems = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		Map<String, CapacityDefinition> existingItems = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		Map<String, CapacityDefinition> removedItems = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

		for (CapacityDefinition definition : this.exAdapterDescribe.getCapacityDefinitions()) {
			existingItems.put(definition.getKey(), definition);
		}
		for (CapacityDefinition definition : this.newAdapterDescribe.getCapacityDefinitions()) {
			describeItems.put(definition.getKey(), definition);
			if (!existingItems.containsKey(definition.getKey())) {
				newItems.put(definition.getKey(), definition);
			}
		}
		for (String key : existingItems.keySet()) {
			CapacityDefinition definition = existingItems.get(key);
			if (!describeItems.containsKey(key)) {
				removedItems.put(key, definition);
			}
		}

		// After this, existingItems holds only keys that also appear in describeItems, so the
		// lookup in the update loop below always finds a new definition.
		existingItems.keySet().removeAll(removedItems.keySet());

		// Appending first is harmless to the loop below, which walks existingItems and never
		// reaches the definitions just added.
		addNewCapacityDefintions(newItems.values());

		for (CapacityDefinition definition : existingItems.values()) {
			CapacityDefinition newDef = describeItems.get(definition.getKey());
			definition.update(newDef);
		}

		// Removal from the list is done last and relies on List.removeAll, which matches elements
		// with equals.
		removeCapacityDefintions(removedItems.values());
	}

	private void addNewCapacityDefintions(Collection<CapacityDefinition> definitions) {
		this.exAdapterDescribe.getCapacityDefinitions().addAll(definitions);
	}

	private void removeCapacityDefintions(Collection<CapacityDefinition> definitions) {
		this.exAdapterDescribe.getCapacityDefinitions().removeAll(definitions);
	}
}
