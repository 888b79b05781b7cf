/*
 * A serializable bundle of the six setting groups for one object type: idle, powered off,
 * underused, stressed, usable capacity and capacity time remaining. Each group is set once in the
 * constructor and read back through getters, as there are no setters. It forms the value stored
 * per resource kind inside a policy's settings map.
 */
package com.vmware.statsplatform.persistence.policy;

import java.io.Serializable;

/**
 * The settings of the object type or resource object type
 *
 */
public class ObjectTypeSettings implements Serializable {
	
	private static final long serialVersionUID = 8886117132495292527L;
	
	/**
	 * Any of these may be null, because the constructor stores what it is given without checks.
	 */
	private IdleSettings idleSettings;
	private PoweredOffSettings poweredOffSettings;
	private UnderusedSettings underusedSettings;
	private StressedSettings stressedSettings;
	private UsableCapacitySettings usableCapacitySettings;
	private CapacityTimeRemainingSettings capacityTimeRemainingSettings;

	/**
	 * Constructor for a new object of ObjectTypeSettings
	 */
	public ObjectTypeSettings(IdleSettings idleSettings,
			PoweredOffSettings poweredOffSettings,
			UnderusedSettings underusedSettings,
			StressedSettings stressedSettings,
			UsableCapacitySettings usableCapacitySettings,
			CapacityTimeRemainingSettings capacityTimeRemainingSettings) {
		// Arguments are kept by reference, so later changes a caller makes to a nested settings
		// map show through here.
		this.idleSettings = idleSettings;
		this.poweredOffSettings = poweredOffSettings;
		this.underusedSettings = underusedSettings;
		this.stressedSettings = stressedSettings;
		this.usableCapacitySettings = usableCapacitySettings;
		this.capacityTimeRemainingSettings = capacityTimeRemainingSettings;
	}

	public IdleSettings getIdleSettings() {
		return idleSettings;
	}

	public PoweredOffSettings getPoweredOffSettings() {
		return poweredOffSettings;
	}

	public UnderusedSettings getUnderusedSettings() {
		return underusedSettings;
	}

	public StressedSettings getStressedSettings() {
		return stressedSettings;
	}

	public UsableCapacitySettings getUsableCapacitySettings() {
		return usableCapacitySettings;
	}

	public CapacityTimeRemainingSettings getCapacityTimeRemainingSettings() {
		return capacityTimeRemainingSettings;
	}
}
