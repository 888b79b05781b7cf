package com.vmware.statsplatform.persistence.policy;

import java.io.Serializable;
import java.util.Map;

/**
 * The setting of the underused object type
 *
 */
public class UnderusedSettings implements Serializable {
	/**
	 * Changing this value makes previously serialized underused settings unreadable.
	 */
	private static final long serialVersionUID = 3703976621338380397L;
	
	private double underusedPercentThreshold;
	private LogicOperator logicOperator;
	/**
	 * Keyed by resource container. The map is serialized with this object, so a serializable map
	 * is required.
	 */
	private Map<String,EnabledThresholdPair> resourceContainerSettingMap;
	
	/**
	 * Constructor for a new object of UnderusedSettings
	 * 
	 * @param logicOperator - The logic that all/any resource containers to be considered when calculating whether the object is underused.
	 * @param underusedPercentThreshold - any resource container usage below this value is 
	 *                                    considered underused when a resource container is in use.
	 * @param resourceContainerSettingMap - Selection of which resource containers to use for 
	 *                                      calculating this object to be underused.
	 */
	public UnderusedSettings(LogicOperator logicOperator,
			double underusedPercentThreshold,
			Map<String, EnabledThresholdPair> resourceContainerSettingMap) {
		this.logicOperator = logicOperator;
		this.underusedPercentThreshold = underusedPercentThreshold;
		// The caller's map is stored as is. Later changes to it show through
		// getResourceContainerSettingMap.
		this.resourceContainerSettingMap = resourceContainerSettingMap;
	}

	public double getUnderusedPercentThreshold() {
		return underusedPercentThreshold;
	}

	public LogicOperator getLogicOperator() {
		return logicOperator;
	}

	public Map<String, EnabledThresholdPair> getResourceContainerSettingMap() {
		return resourceContainerSettingMap;
	}
}
