package com.vmware.statsplatform.persistence.policy;

import java.io.Serializable;

/**
 * The mapping between the resource container and the setting of if enabled(use) and the threshold.
 *
 */
public class EnabledThresholdPair implements Serializable {
	private static final long serialVersionUID = -2090355509144222947L;
	
	private boolean enabled;  // true - on, false - off
	private double threshold;
	
	/**
	 * There are no setters, so changing the enabled flag or the threshold means building a new
	 * pair.
	 */
	public EnabledThresholdPair(boolean enabled, double threshold) {
		this.enabled = enabled;
		this.threshold = threshold;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public double getThreshold() {
		return threshold;
	}
}
