package com.vmware.statsplatform.persistence.policy;

import java.io.Serializable;
import java.util.Map;

/**
 * The setting of the usable capacity of the object type
 *
 */
public class UsableCapacitySettings implements Serializable {
	private static final long serialVersionUID = 9032011458788135255L;
	
	private boolean useHA;
	private Map<String,EnabledThresholdPair> resourceContainerSettingMap;
	/**
	 * Constructor for a new object of UsableCapacitySettings
	 * 
	 * @param useHA - On/ off
	 * @param resourceContainerSettingMap - Selection of which resource containers to use for calculating capacity Provisioning
	 */
	public UsableCapacitySettings(boolean useHA,
			Map<String, EnabledThresholdPair> resourceContainerSettingMap) {
		this.useHA = useHA;
		// The map is stored by reference and serialized with the object, so pass a serializable
		// map and do not change it afterwards.
		this.resourceContainerSettingMap = resourceContainerSettingMap;
	}

	public boolean isUseHA() {
		return useHA;
	}

	public Map<String, EnabledThresholdPair> getResourceContainerSettingMap() {
		return resourceContainerSettingMap;
	}
}
