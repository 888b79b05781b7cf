package com.vmware.statsplatform.persistence.policy;

import java.io.Serializable;
import java.util.Map;

/**
 * The setting of an object in idle
 *
 */
public class IdleSettings implements Serializable {
	/**
	 * Changing this value makes previously serialized idle settings unreadable.
	 */
	private static final long serialVersionUID = -2991532594858314459L;
	
	private LogicOperator logicOperator;
	private double filterThreshold;
	/**
	 * Keyed by resource container. Each value gives whether that container counts and its
	 * threshold.
	 */
	private Map<String, EnabledThresholdPair> resourceContainerSettingMap;

	/**
	 * Constructor for a new object of IdleSettings
	 * 
	 * @param logicOperator - The logic that all/any resource containers to be considered when 
	 *                        calculating whether the object is idle.
	 * @param filterThreshold - Any resource container usage below this value is considered idle 
	 *                          when a resource container is in use.
	 * @param resourceContainerSettingMap - Selection of which resource containers to use for 
	 *                                      calculating this object to be idle
	 */
	public IdleSettings(LogicOperator logicOperator, double filterThreshold,
			Map<String, EnabledThresholdPair> resourceContainerSettingMap) {
		this.logicOperator = logicOperator;
		this.filterThreshold = filterThreshold;
		// Kept by reference, not copied, and serialized with the object, so callers should pass a
		// serializable map and not change it afterwards.
		this.resourceContainerSettingMap = resourceContainerSettingMap;
	}

	public double getFilterThreshold() {
		return filterThreshold;
	}

	public LogicOperator getLogicOperator() {
		return logicOperator;
	}

	public Map<String, EnabledThresholdPair> getResourceContainerSettingMap() {
		return resourceContainerSettingMap;
	}
}
