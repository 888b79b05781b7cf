package com.vmware.statsplatform.persistence.querysupport.datacount.counter;

import com.integrien.alive.common.util.CommonConstants;
import com.vmware.statsplatform.persistence.cache.CachedResourceData;
import com.vmware.vcops.common.util.count.collector.SimpleCountDataCounter;

/**
 * {@link ResourceCustomGroupsCounter} counts the number of custom groups loaded
 * inside the cache.
 *
 * {@code Type: custom_groups= Custom Group}
 *
 */
public class ResourceCustomGroupsCounter extends
		SimpleCountDataCounter<CachedResourceData> {

	@Override
	protected boolean accept(CachedResourceData data) {
		// Only resources whose kind type is GROUP are counted; there is no null assertion, so null
		// throws here.
		return data.getResourceKindType() == CommonConstants.ResourceKindType.GROUP;
	}

}
