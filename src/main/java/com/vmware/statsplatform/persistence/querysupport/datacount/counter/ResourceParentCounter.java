package com.vmware.statsplatform.persistence.querysupport.datacount.counter;

import com.vmware.statsplatform.persistence.cache.CachedResourceData;
import com.vmware.vcops.common.util.count.collector.SimpleCountDataCounter;

/**
 * {@link ResourceParentCounter} counts the number of parents loaded inside the
 * cache.
 *
 * {@code Resources: Parents}
 *
 */
public class ResourceParentCounter extends
		SimpleCountDataCounter<CachedResourceData> {

	@Override
	protected boolean accept(CachedResourceData data) {
		assert data != null;

		return data.hasRelation("CHILD");
	}
}
