package com.vmware.statsplatform.persistence.querysupport.datacount.counter;

import com.vmware.statsplatform.persistence.cache.CachedResourceData;
import com.vmware.vcops.common.util.count.collector.SimpleCountDataCounter;

/**
 * {@link ResourceConfiguredCounter} counts the number of accepted resources
 * loaded inside the cache.
 *
 * {@code Resources: Configured=YES}
 *
 */
public class ResourceConfiguredCounter extends
		SimpleCountDataCounter<CachedResourceData> {

	@Override
	protected boolean accept(CachedResourceData data) {
		assert data != null;
		// Every resource offered is accepted, so the count equals the number of resources passed
		// in.
		return true;
	}

}
