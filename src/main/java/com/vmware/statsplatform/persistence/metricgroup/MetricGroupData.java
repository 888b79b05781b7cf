/*
 * Global-data record that pairs a resource kind with its metric favorite group settings and is
 * stored under a key built from that resource kind.
 */
package com.vmware.statsplatform.persistence.metricgroup;

import com.vmware.statsplatform.persistence.globaldata.AbstractGlobalData;
import com.vmware.vcops.platform.common.ResourceKindKey;

public class MetricGroupData extends AbstractGlobalData {
	
	private ResourceKindKey resourceKind;
	private MetricFavoriteGroupSettings groupSettings;
	
	public MetricGroupData(ResourceKindKey resourceKind, MetricFavoriteGroupSettings groupSettings) {
		this.resourceKind = resourceKind;
		this.groupSettings = groupSettings;
	}

	public ResourceKindKey getResourceKind() {
		return resourceKind;
	}

	public MetricFavoriteGroupSettings getGroupSettings() {
		return groupSettings;
	}

	@Override
	public String getUniqueKey() {
		return getMetricGroupDataKey(resourceKind);
	}
	
	// Generates the unique key for the resource kind passed in
	public static String getMetricGroupDataKey(ResourceKindKey resourceKind){
		// Joins the adapter kind and the resource kind with a colon, so MyAdapter and Host give
		// "MyAdapter:Host"; a null resourceKind throws.
		return resourceKind.adapterKind + ":" + resourceKind.resourceKind;
	}

}
