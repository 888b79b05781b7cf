package com.vmware.statsplatform.persistence.querysupport.datacount.counter;

import com.integrien.alive.common.util.CommonConstants;
import com.vmware.statsplatform.persistence.cache.CachedResourceData;
import com.vmware.vcops.common.util.count.collector.SimpleCountDataCounter;

/**
 * {@link ResourceApplicationCounter} counts the number of applications loaded
 * inside the cache.
 *
 * {@code Business Service Resources=Application}
 *
 */
public class ResourceApplicationCounter extends
		SimpleCountDataCounter<CachedResourceData> {

	@Override
	protected boolean accept(CachedResourceData data) {
		assert data != null;
		// Only resources whose kind type is BUSINESS_SERVICE are counted; every other kind type,
		// including null, is rejected.
		return data.getResourceKindType() == CommonConstants.ResourceKindType.BUSINESS_SERVICE;
	}

}
