/*
 * Decides for each cached resource whether it counts as collecting: a resource qualifies when at
 * least one of its states is in the started-state set read once from ResourceStateEnum. The static
 * check is shared with ResourceNotCollectingCounter, which negates it.
 */
package com.vmware.statsplatform.persistence.querysupport.datacount.counter;

import com.integrien.alive.common.util.CommonConstants;
import com.vmware.statsplatform.persistence.cache.CachedResourceData;
import com.vmware.vcops.common.util.count.collector.SimpleCountDataCounter;

import java.util.EnumSet;
import java.util.Set;

/**
 * {@link ResourceCollectingCounter} counts the number of collecting resources
 * loaded inside the cache.
 *
 * {@code Resources: Collecting=YES}
 *
 */
public class ResourceCollectingCounter extends
		SimpleCountDataCounter<CachedResourceData> {

	/**
	 * Read once when the class initializes and shared by every instance; the check below only
	 * reads it.
	 */
	private static Set<CommonConstants.ResourceStateEnum> startedStates = CommonConstants.ResourceStateEnum
			.getStartedStates();

	@Override
	protected boolean accept(CachedResourceData data) {
		return isResourceCollecting(data);
	}

	/**
	 * A null or empty state set means not collecting; otherwise the loop returns at the first
	 * state found in startedStates, so one started state among several others is enough for true.
	 */
	public static boolean isResourceCollecting(CachedResourceData data) {
		assert data != null;

		EnumSet<CommonConstants.ResourceStateEnum> states = data.getStates();

		if (states == null || states.isEmpty()) {
			return false;
		} else {
			for (CommonConstants.ResourceStateEnum state : states) {
				if (startedStates.contains(state)) {
					return true;
				}
			}
			return false;
		}
	}
}
