package com.vmware.statsplatform.persistence.querysupport.datacount.counter;

import com.vmware.statsplatform.persistence.cache.CachedResourceData;
import com.vmware.statsplatform.persistence.resource.ResourceKey;
import com.vmware.vcops.common.util.count.collector.DataCounter;
import com.vmware.vcops.platform.common.ResourceKindKey;

import java.util.HashMap;
import java.util.Map;

/**
 * {@link ResourceKindCounter} counts the number of accepted resources grouped
 * by resource kind keys loaded inside the cache.
 *
 * {@code Type: Resource kind= Resource kind name}
 *
 */
public class ResourceKindCounter extends DataCounter<CachedResourceData> {

	/**
	 * Keyed by adapter kind and resource kind taken from the resource key; a present key always
	 * maps to a count of at least 1.
	 */
	private final Map<ResourceKindKey, Integer> resKndToResCount = new HashMap<ResourceKindKey, Integer>();

	/**
	 * All resources counted by resource kind.
	 */
	@Override
	protected boolean accept(CachedResourceData data) {
		assert data != null;

		return true;
	}

	@Override
	protected void processAcceptedData(CachedResourceData data) {
		ResourceKey resourceKey = data.getResourceKey();
		assert resourceKey != null;

		// Grouping relies on ResourceKindKey equality and hash code.
		ResourceKindKey resKndKey = new ResourceKindKey(
				resourceKey.getAdapterKind(), resourceKey.getResourceKind());
		Integer resourcesCount = resKndToResCount.get(resKndKey);
		if (resourcesCount == null) {
			resourcesCount = 0;
		}

		// The pre-increment stores the new count, e.g. a second resource of one kind turns 1 into
		// 2.
		resKndToResCount.put(resKndKey, ++resourcesCount);
	}

	/**
	 *
	 * @return the number of resource kinds which have attached resources in the
	 *         cache
	 */
	public int getCount() {
		// Counts distinct kinds seen, not resources.
		return resKndToResCount.keySet().size();
	}

	/**
	 *
	 * @return map which contains for each {@link ResourceKindKey} the number of
	 *         resources existing.
	 */
	public Map<ResourceKindKey, Integer> getResCountsByResKnds() {
		// Returns the live map, so callers see later updates and can change the counts.
		return resKndToResCount;
	}

}
