/*
 * Merges the unit type definitions of a new adapter kind description into an existing one,
 * matching them by key without regard to case. updateUnitTypeDescribe sorts the keys into new,
 * kept and removed. It appends the new definitions to the existing list and updates each kept
 * definition in place from its new counterpart. Last, it removes the dropped definitions from the
 * existing list.
 */
package com.vmware.statsplatform.persistence.metadata.describe;

import com.vmware.statsplatform.persistence.metadata.AdapterKind;
import com.vmware.statsplatform.persistence.metadata.UnitTypeDesc;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

/**
 * Holds the business logic for handling update of
 * {@link UnitTypeDesc} elements of an existing adapter kind from a new
 * adapter kind description.
 *
 * Usage of this class is one time only.<br>
 * <code>
 * new UnitTypeDescriber(exAdapterDescribe, newAdapterDescribe).updateUnitTypeDescribe();
 * </code>
 */
public class UnitTypeDescriber {

	private AdapterKind exAdapterDescribe;
	private AdapterKind newAdapterDescribe;

	public UnitTypeDescriber(AdapterKind exAdapterDescribe,
			AdapterKind newAdapterDescribe) {
		assert exAdapterDescribe != null && newAdapterDescribe != null;
		// Both descriptions get an empty list in place of null, so the merge can iterate and add
		// without null checks; this changes the objects passed in.
		if (exAdapterDescribe.getUnitTypeDescribe() == null) {
			exAdapterDescribe.setUnitTypeDescribe(new ArrayList<UnitTypeDesc>());
		}
		this.exAdapterDescribe = exAdapterDescribe;
		if (newAdapterDescribe.getUnitTypeDescribe() == null) {
			newAdapterDescribe.setUnitTypeDescribe(new ArrayList<UnitTypeDesc>());
		}
		this.newAdapterDescribe = newAdapterDescribe;
	}

	/**
	 * Updates unit type definitions.
	 *
	 */
	public void updateUnitTypeDescribe() {

		// Case-insensitive maps make "Bytes" and "bytes" one key, and if the new list holds both,
		// the later one wins.
		Map<String, UnitTypeDesc> describeItems = new TreeMap<String, UnitTypeDesc>(String.CASE_INSENSITIVE_ORDER);
		Map<String, UnitTypeDesc> newItems = new TreeMap<String, UnitTypeDesc>(String.CASE_INSENSITIVE_ORDER);
		Map<String, UnitTypeDesc> existingItems = new TreeMap<String, UnitTypeDesc>(String.CASE_INSENSITIVE_ORDER);
		Map<String, UnitTypeDesc> removedItems = new TreeMap<String, UnitTypeDesc>(String.CASE_INSENSITIVE_ORDER);

		//create maps
		for (UnitTypeDesc definition : exAdapterDescribe.getUnitTypeDescribe()) {
			existingItems.put(definition.getKey(), definition);
		}

		for (UnitTypeDesc definition : newAdapterDescribe
				.getUnitTypeDescribe()) {
			describeItems.put(definition.getKey(), definition);
			if (!existingItems.containsKey(definition.getKey())) {
				newItems.put(definition.getKey(), definition);
			}
		}

		// Removed keys are those present in the existing list but absent from the new description.
		for (String key : existingItems.keySet()) {
			UnitTypeDesc definition = existingItems.get(key);
			if (!describeItems.containsKey(key)) {
				removedItems.put(key, definition);
			}
		}

		//remove deleted items from existing items map.
		existingItems.keySet().removeAll(removedItems.keySet());

		//now update changed items
		addNewUnitDefinitions(newItems.values());
		// After the removal above, every key left here is also in describeItems, so newDef is
		// always found. Example: existing A and B with new a and C gives C appended, A updated
		// from a and B removed, leaving A and C.
		for (UnitTypeDesc unitType : existingItems.values()) {
			UnitTypeDesc newDef = describeItems.get(unitType.getKey());
			unitType.update(newDef);
		}

		// List removeAll matches by UnitTypeDesc equality, not by key, and runs after the adds and
		// updates.
		removeUnitDefinitions(removedItems.values());
	}


	private void addNewUnitDefinitions(Collection<UnitTypeDesc> definitions) {
		exAdapterDescribe.getUnitTypeDescribe().addAll(definitions);
	}

	private void removeUnitDefinitions(Collection<UnitTypeDesc> definitions) {
		exAdapterDescribe.getUnitTypeDescribe().removeAll(definitions);
	}
}
