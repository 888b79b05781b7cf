/*
 * Selects cached resources whose credential UUID is in a given set.
 */
package com.vmware.statsplatform.persistence.cache;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class CredUUIDCacheFilter implements IResourceCacheFilter {

	private Set<UUID> credIds;

	public CredUUIDCacheFilter(Collection<UUID> credIds) {
		super();

		// Copies the collection, so later changes to the caller's collection do not affect the
		// filter.
		this.credIds = new HashSet<>(credIds);
	}

	@Override
	public boolean filter(CachedResourceData in) {
		// A resource with a null credentialId passes only if the given collection held a null.
		return credIds.contains(in.credentialId);
	}
}
