package com.vmware.statsplatform.persistence.policy;

import java.io.Serializable;

/**
 * The setting of the powered off object
 *
 */
public class PoweredOffSettings implements Serializable {
	private static final long serialVersionUID = -6129108650274838225L;
	
	private double filterThreshold;

	/**
	 * Constructor for a new object of PoweredOffSettings
	 * 
	 * @param filterThreshold - The powered off filter threshold
	 */
	public PoweredOffSettings(double filterThreshold) {
		// This is the only setting for powered-off objects, and the conversion copies just this
		// value in both directions.
		this.filterThreshold = filterThreshold;
	}

	public double getFilterThreshold() {
		return filterThreshold;
	}
}
