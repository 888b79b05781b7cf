/*
 * Contract for reading, storing and deleting one user's metric favorite group settings for each
 * resource kind, with failures reported as MetricGroupDataException.
 */
package com.vmware.statsplatform.persistence.metricgroup;

import com.vmware.vcops.platform.common.ResourceKindKey;

import java.util.Set;

public interface MetricGroupsDataService {

	public MetricFavoriteGroupSettings getUserMetricFavoriteGroupSettings(ResourceKindKey resourceKind, String userName) throws MetricGroupDataException;
	
	/**
	 * Takes the user name first, unlike the get and delete methods.
	 */
	public void setUserMetricFavoriteGroupSettings(String userName, ResourceKindKey resourceKind, 
			MetricFavoriteGroupSettings groupSettings) throws MetricGroupDataException;
	
	public void deleteUserMetricFavoriteGroupSettings(ResourceKindKey resourceKind, String userName) throws MetricGroupDataException;
	
	/**
	 * Takes no user name, only a set of resource kinds.
	 */
	public void deleteUserMetricFavoriteGroupSettings(Set<ResourceKindKey> resourceKinds) throws MetricGroupDataException;
}
