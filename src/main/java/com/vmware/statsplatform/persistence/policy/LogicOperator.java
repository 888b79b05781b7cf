package com.vmware.statsplatform.persistence.policy;

import java.io.Serializable;

/**
 * The logic operator used to combine resource container settings
 *
 */
public enum LogicOperator implements Serializable {
	/**
	 * Serialized by name. PolicyConversionUtil maps each constant by name, so any new constant
	 * needs a case there too.
	 */
	OR,
	AND;
}
