package com.vmware.statsplatform.persistence.querysupport.datacount.counter;

import com.integrien.alive.common.util.CommonConstants;
import com.vmware.statsplatform.persistence.cache.CachedResourceData;
import com.vmware.vcops.common.util.count.collector.SimpleCountDataCounter;

/**
 * {@link ResourceTierCounter} counts the number of tiers loaded inside
 * the cache.
 *
 * {@code Application Resources=Tier}
 *
 */
public class ResourceTierCounter extends
		SimpleCountDataCounter<CachedResourceData> {

	@Override
	protected boolean accept(CachedResourceData data) {
		assert data != null;
		return data.getResourceKindType() == CommonConstants.ResourceKindType.TIER;
	}

}
