/*
 * Checked exception that wraps a cause and records which resource kinds the failed operation
 * concerned.
 */
package com.vmware.statsplatform.persistence.metricgroup;

import com.vmware.vcops.platform.common.ResourceKindKey;

import java.util.Collections;
import java.util.Set;

public class MetricGroupDataException extends Exception {

	private Set<ResourceKindKey> resourceKinds;
	
	public MetricGroupDataException(ResourceKindKey resourceKind, Exception e){
		super(e);
		// The single-kind form stores an immutable one-element set.
		resourceKinds = Collections.singleton(resourceKind);
	}
	
	public MetricGroupDataException(Set<ResourceKindKey> resourceKinds, Exception e){
		super(e);
		this.resourceKinds = resourceKinds;
	}
	
	public Set<ResourceKindKey> getResourceKinds() {
		return resourceKinds;
	}

}
