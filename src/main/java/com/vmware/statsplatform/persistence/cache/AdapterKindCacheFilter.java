/*
 * Selects cached resources whose adapter kind is in a given set, ignoring case.
 */
package com.vmware.statsplatform.persistence.cache;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class AdapterKindCacheFilter implements IResourceCacheFilter {

	private Set<String> adapterKinds;

	public AdapterKindCacheFilter(Collection<String> adapterKinds) {
		super();

		// Names are lowercased with the default locale both here and in filter, so the two sides
		// always match the same way.
		this.adapterKinds = new HashSet<>(adapterKinds.size());
		for (String one: adapterKinds) {
			this.adapterKinds.add(one.toLowerCase());
		}
	}

	@Override
	public boolean filter(CachedResourceData in) {
		// Throws NullPointerException if the resource key or its adapter kind is null.
		return adapterKinds.contains(in.getResourceKey().getAdapterKind().toLowerCase());
	}
}
