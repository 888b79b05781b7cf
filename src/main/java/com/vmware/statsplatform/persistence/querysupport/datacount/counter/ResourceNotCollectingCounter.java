package com.vmware.statsplatform.persistence.querysupport.datacount.counter;

import com.vmware.statsplatform.persistence.cache.CachedResourceData;

/**
 * {@link ResourceNotCollectingCounter} counts the number of not collecting
 * resources loaded inside the cache.
 *
 * {@code Resources: Collecting=NO}
 *
 */
public class ResourceNotCollectingCounter extends ResourceCollectingCounter {

	@Override
	protected boolean accept(CachedResourceData data) {
		return !isResourceCollecting(data);
	}

}
