/*
 * Passes a cached resource whose resource kind, ignoring case, is in the set given at
 * construction; the names are lower-cased once there, so each call lower-cases only the resource's
 * kind.
 */
package com.vmware.statsplatform.persistence.cache;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class ResourceKindCacheFilter implements IResourceCacheFilter {

	private Set<String> resourceKinds; 
	
	public ResourceKindCacheFilter(Collection<String> resourceKinds){
		this.resourceKinds = new HashSet<String>(resourceKinds.size());
		for(String in :resourceKinds){
			this.resourceKinds.add(in.toLowerCase());
		}
	}
	
	@Override
	public boolean filter(CachedResourceData in) {
		// A resource with a null resource kind does not match.
		String kind = in.getResourceKey().getResourceKind();
		return kind != null && resourceKinds.contains(kind.toLowerCase());
	}

}
