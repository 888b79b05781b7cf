/*
 * Decides whether a cached resource passes by the names of its resource identifiers, which are
 * compared case-insensitively against a set lower-cased at construction. In the default mode a
 * resource passes if any identifier has a listed name; with findNone it passes unless its first
 * identifier with a listed name has a non-empty value.
 */
package com.vmware.statsplatform.persistence.cache;

import com.vmware.statsplatform.persistence.resource.ResourceIdentifier;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ResourceIdentifierCacheFilter implements IResourceCacheFilter {

	private Set<String> identifierNames;

	private boolean findNone = false;

	private void initIdentifierNames(Collection<String> identifierNames) {
		this.identifierNames = new HashSet<String>(identifierNames.size());

		for (String id : identifierNames) {
			this.identifierNames.add(id.toLowerCase());
		}
	}

	public ResourceIdentifierCacheFilter(Collection<String> identifierNames) {
		initIdentifierNames(identifierNames);
	}

	public ResourceIdentifierCacheFilter(Collection<String> identifierNames, boolean findNone) {
		initIdentifierNames(identifierNames);
		this.findNone = findNone;
	}
	
	/**
	 * Only the first identifier with a listed name decides. For example, with names {ip}, ip=""
	 * passes, ip="10" fails, and a resource with no ip identifier passes.
	 */
	private boolean filterForNone(Collection<ResourceIdentifier> ids){
		if (ids != null) {
			for (ResourceIdentifier id : ids) {
				if (identifierNames.contains(id.getName().toLowerCase())) {
					if(id.getValue() != null && !id.getValue().isEmpty()){
						return false;
					} else {
						return true;
					}
				}
			}
		}
		return true;
	}
	
	private boolean filterForExist(Collection<ResourceIdentifier> ids){
		if (ids != null) {
			for (ResourceIdentifier id : ids) {
				if (identifierNames.contains(id.getName().toLowerCase())) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public boolean filter(CachedResourceData data) {
		List<ResourceIdentifier> ids = data.getResourceKey().getResourceIds();
		if(findNone){
			return filterForNone(ids);
		} else {
			return filterForExist(ids);
		}
	}

}
