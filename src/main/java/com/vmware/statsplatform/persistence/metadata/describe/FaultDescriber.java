/*
 * Merges the new adapter's fault list into the existing adapter's list by key, comparing keys
 * case-insensitively. The constructor replaces a null fault list with an empty one on both
 * adapters, so updateFaultStateDefinitions can iterate both lists without null checks. Faults with
 * a key not yet stored are appended, faults present in both lists are updated from the new one,
 * and faults absent from the new list are removed.
 */
package com.vmware.statsplatform.persistence.metadata.describe;

import com.vmware.statsplatform.persistence.metadata.AdapterKind;
import com.vmware.statsplatform.persistence.metadata.Fault;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

/**
 * Fault state describes.
 *
 */
public class FaultDescriber {
	private AdapterKind exAdapterDescribe;
	private AdapterKind newAdapterDescribe;

	public FaultDescriber(AdapterKind exAdapterDescribe, AdapterKind newAdapterDescribe) {
		assert(exAdapterDescribe != null && newAdapterDescribe != null);
		if (exAdapterDescribe.getFaults() == null) {
			exAdapterDescribe.setFaults(new ArrayList<Fault>());
		}
		this.exAdapterDescribe = exAdapterDescribe;
		if (newAdapterDescribe.getFaults() == null) {
			newAdapterDescribe.setFaults(new ArrayList<Fault>());
		}
		this.newAdapterDescribe = newAdapterDescribe;
	}

	public void updateFaultStateDefinitions() {
		// All four maps use case-insensitive order, so "CPU" and "cpu" count as the same fault; if
		// the new list holds both, the later one wins in describeItems.
		Map<String, Fault> describeItems = new TreeMap<String, Fault>(String.CASE_INSENSITIVE_ORDER);
		Map<String, Fault> newItems = new TreeMap<String, Fault>(String.CASE_INSENSITIVE_ORDER);
		Map<String, Fault> existingItems = new TreeMap<String, Fault>(String.CASE_INSENSITIVE_ORDER);
		Map<String, Fault> removedItems = new TreeMap<String, Fault>(String.CASE_INSENSITIVE_ORDER);

		for (Fault fault : exAdapterDescribe.getFaults()) {
			existingItems.put(fault.getKey(), fault);
		}

		for (Fault fault : newAdapterDescribe.getFaults()) {
			describeItems.put(fault.getKey(), fault);
			if (!existingItems.containsKey(fault.getKey()))
				newItems.put(fault.getKey(), fault);
		}

		for (String key : existingItems.keySet()) {
			Fault fault = existingItems.get(key);
			if (!describeItems.containsKey(key)) {
				removedItems.put(key, fault);
			}
		}

		// Removing through the key-set view deletes those entries from existingItems, leaving only
		// the faults found in both lists for the update loop.
		existingItems.keySet().removeAll(removedItems.keySet());

		addNewFaultStateDefintions(newItems.values());
		for (Fault fault : existingItems.values()) {
			// Never null here, because every key left in existingItems was found in describeItems
			// above.
			Fault newFault = describeItems.get(fault.getKey());
			fault.update(newFault);
		}
		removeFaultStateDefintions(removedItems.values());
	}

	private void addNewFaultStateDefintions(Collection<Fault> faults) {
		exAdapterDescribe.getFaults().addAll(faults);
	}

	private void removeFaultStateDefintions(Collection<Fault> faults) {
		exAdapterDescribe.getFaults().removeAll(faults);
	}

}
