package com.vmware.statsplatform.persistence.policy;

import java.io.Serializable;
import java.util.Map;

/**
 * The setting of stressed object type
 *
 */
public class StressedSettings implements Serializable {
	/**
	 * Changing this value makes previously serialized stressed settings unreadable.
	 */
	private static final long serialVersionUID = 7572406654411054792L;
	
	private double stressedPercentThreshold;
	private LogicOperator logicOperator;
	/**
	 * Keyed by resource container. The threshold in each pair applies only where enabled is true.
	 */
	private Map<String,EnabledThresholdPair> resourceContainerSettingMap;
	/**
	 * Constructor for a new object of StressedSettings
	 * 
	 * @param logicOperator - The logic that all/any resource containers to be considered 
	 *                        when calculating whether the object is stressed.
	 * @param stressedPercentThreshold - any resource container usage above this value 
	 *                                   is considered stressed when a resource container is in use.
	 * @param resourceContainerSettingMap - Selection of which resource containers to use 
	 *                                      for calculating this object to be stressed
	 */
	public StressedSettings(LogicOperator logicOperator,
			double stressedPercentThreshold,
			Map<String, EnabledThresholdPair> resourceContainerSettingMap) {
		this.logicOperator = logicOperator;
		this.stressedPercentThreshold = stressedPercentThreshold;
		// Kept by reference, not copied, and serialized with the object, so the map must be
		// serializable and should not change afterwards.
		this.resourceContainerSettingMap = resourceContainerSettingMap;
	}

	public double getStressedPercentThreshold() {
		return stressedPercentThreshold;
	}

	public LogicOperator getLogicOperator() {
		return logicOperator;
	}

	public Map<String, EnabledThresholdPair> getResourceContainerSettingMap() {
		return resourceContainerSettingMap;
	}
}
