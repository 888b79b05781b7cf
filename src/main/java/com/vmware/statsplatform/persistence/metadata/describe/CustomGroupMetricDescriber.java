/*
 * Replaces the stored adapter kind's custom group metrics with those of the newly described
 * adapter kind, without merging; a null value on the new kind is passed to the stored kind's
 * setter as null.
 */
package com.vmware.statsplatform.persistence.metadata.describe;

import com.vmware.statsplatform.persistence.metadata.AdapterKind;
import com.vmware.statsplatform.persistence.metadata.CustomGroupMetrics;

public class CustomGroupMetricDescriber {

	private AdapterKind exAdapterKind;
	private AdapterKind newAdapterKind;

	public CustomGroupMetricDescriber(AdapterKind exAdapterKind, AdapterKind newAdapterKind) {
		// Both kinds must be non-null; only the stored kind is changed.
		assert exAdapterKind != null;
		assert newAdapterKind != null;
		this.exAdapterKind = exAdapterKind;
		this.newAdapterKind = newAdapterKind;
	}

	public void updateCustomGroupMetrics() {
		CustomGroupMetrics newCustomGroupMetrics = newAdapterKind.getCustomGroupMetrics();

		// copy custom group metrics from the new to the existing AdapterKind
		exAdapterKind.setCustomGroupMetrics(newCustomGroupMetrics);
	}

}
