/*
 * Replaces the existing adapter's discovery describes with those of the new adapter. Nothing is
 * merged: the value from the new adapter's getter is passed straight to the existing adapter's
 * setter.
 */
package com.vmware.statsplatform.persistence.metadata.describe;

import com.vmware.statsplatform.persistence.metadata.AdapterKind;

public class DiscoveryDescriber {

	private AdapterKind exAdapterDescribe = null;
	private AdapterKind newAdapterDescribe = null;

	public DiscoveryDescriber(AdapterKind exAdapterDescribe, AdapterKind newAdapterDescribe) {
		// Checked only when the JVM runs with assertions enabled.
		assert(exAdapterDescribe != null && newAdapterDescribe != null);
		this.exAdapterDescribe = exAdapterDescribe;
		this.newAdapterDescribe = newAdapterDescribe;
	}

	/**
	 * replace DiscoveryDescribes in existing adapter describe with DiscoveryDescribes in new adapter describe
	 */
	public void updateDiscoveryDescribe() {
		exAdapterDescribe.setDiscoveryDescribes(newAdapterDescribe.getDiscoveryDescribes());
	}
}
