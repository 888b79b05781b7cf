package com.vmware.statsplatform.persistence.policy;

import java.io.Serializable;
import java.util.Map;

/**
 * The setting of the capacity time remaining of the object type
 *
 */
public class CapacityTimeRemainingSettings implements Serializable {
	/**
	 * Stored settings are read back against this value; changing it makes earlier serialized
	 * instances unreadable.
	 */
	private static final long serialVersionUID = 638216647242117504L;
	
	private CapacityDetermination capacityDetermination;
	private double provisioningTimeThreshold;
	private boolean useStress;
	private Map<String, Boolean> resourceContainerSettingMap;
	
	/**
	 *  Constructor for a new object of CapacityTimeRemainingSettings
	 * 
	 * @param capacityDetermination - "TOTAL" or "USABLE"
	 * @param provisioningTimeThreshold - capacity provisioning time threshold
	 * @param useStress - whether stress is used when determining the remaining time
	 * @param resourceContainerSettingMap - Selection of which resource container
	 */
	public CapacityTimeRemainingSettings(CapacityDetermination capacityDetermination,
			double provisioningTimeThreshold, boolean useStress,
			Map<String, Boolean> resourceContainerSettingMap) {
		this.capacityDetermination = capacityDetermination;
		this.provisioningTimeThreshold = provisioningTimeThreshold;
		this.useStress = useStress;
		// The map is kept by reference, not copied, so later changes by the caller show through
		// this object and its getter. It is serialized with the object, so it must be a
		// serializable map.
		this.resourceContainerSettingMap = resourceContainerSettingMap;
	}

	public CapacityDetermination getCapacityDetermination() {
		return capacityDetermination;
	}

	public double getProvisioningTimeThreshold() {
		return provisioningTimeThreshold;
	}

	public boolean isUseStress() {
		return useStress;
	}

	public Map<String, Boolean> getResourceContainerSettingMap() {
		return resourceContainerSettingMap;
	}
}
