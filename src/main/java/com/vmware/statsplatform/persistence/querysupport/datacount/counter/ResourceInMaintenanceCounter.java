/*
 * Accepts a cached resource for counting when its state set holds the maintained or the manually
 * maintained state; a missing or empty set is rejected.
 */
package com.vmware.statsplatform.persistence.querysupport.datacount.counter;

import com.integrien.alive.common.util.CommonConstants;
import com.vmware.statsplatform.persistence.cache.CachedResourceData;
import com.vmware.vcops.common.util.count.collector.SimpleCountDataCounter;

import java.util.EnumSet;

/**
 * {@link ResourceInMaintenanceCounter} counts the number of resources in
 * maintenance mode loaded inside the cache.
 *
 * {@code Resources: In Maintenance Mode=YES}
 *
 */
public class ResourceInMaintenanceCounter extends
		SimpleCountDataCounter<CachedResourceData> {

	@Override
	protected boolean accept(CachedResourceData data) {
		assert data != null;

		EnumSet<CommonConstants.ResourceStateEnum> states = data.getStates();

		// Null and empty sets skip the loop and fall through to false; otherwise the first
		// maintenance state met returns true, so a resource holding both states still counts once.
		if (states != null && !states.isEmpty()) {
			for (CommonConstants.ResourceStateEnum state : states) {
				if (state == CommonConstants.ResourceStateEnum.RESOURCE_STATE_MAINTAINED
						|| state == CommonConstants.ResourceStateEnum.RESOURCE_STATE_MAINTAINED_MANUAL) {
					return true;
				}
			}
		}

		return false;
	}
}
