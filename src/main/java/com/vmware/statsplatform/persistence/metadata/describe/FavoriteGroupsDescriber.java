/*
 * Replaces the existing adapter's favorite group describe with the new adapter's value, passed
 * straight from getter to setter with no merge.
 */
package com.vmware.statsplatform.persistence.metadata.describe;

import com.vmware.statsplatform.persistence.metadata.AdapterKind;

public class FavoriteGroupsDescriber {

	private AdapterKind exAdapterDescribe = null;
	private AdapterKind newAdapterDescribe = null;

	public FavoriteGroupsDescriber(AdapterKind exAdapterDescribe, AdapterKind newAdapterDescribe) {
		// Checked only when the JVM runs with assertions enabled.
		assert(exAdapterDescribe != null && newAdapterDescribe != null);
		this.exAdapterDescribe = exAdapterDescribe;
		this.newAdapterDescribe = newAdapterDescribe;
	}

	/**
	 * replace FavoriteGroupDescribes in existing adapter describe with FavoriteGroupDescribes in new adapter describe
	 */
	public void updateFavoriteGroupsDescribe() {
		exAdapterDescribe.setFavoriteGroupDescribe(newAdapterDescribe.getFavoriteGroupDescribe());
	}
}
