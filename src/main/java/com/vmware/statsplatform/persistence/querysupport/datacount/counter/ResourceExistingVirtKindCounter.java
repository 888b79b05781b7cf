package com.vmware.statsplatform.persistence.querysupport.datacount.counter;

import com.integrien.alive.common.util.CommonConstants;
import com.vmware.statsplatform.persistence.cache.CachedResourceData;

import java.util.EnumSet;

/**
 *
 * {@link ResourceExistingVirtKindCounter} counts, grouped by resource kind,
 * the existing resources of the VMWARE adapter kind loaded inside the cache.
 *
 *
 */

public class ResourceExistingVirtKindCounter extends ResourceKindCounter {

	@Override
	protected boolean accept(CachedResourceData data) {
		assert data != null;

		if (super.accept(data)) {
			EnumSet<CommonConstants.ResourceStateEnum> states = data.getStates();
			// Only a resource whose sole state is NOTEXISTING is excluded; NOTEXISTING together
			// with any other state still counts.
			boolean resourceIsNotExisting = (states != null
					&& states.size() == 1 && states
						.contains(CommonConstants.ResourceStateEnum.RESOURCE_STATE_NOTEXISTING));
			// The adapter kind is compared ignoring case, and a null adapter kind is rejected.
			return !resourceIsNotExisting
					&& "VMWARE"
							.equalsIgnoreCase(data.getAdapterKind());
		} else {
			return false;
		}
	}

}
