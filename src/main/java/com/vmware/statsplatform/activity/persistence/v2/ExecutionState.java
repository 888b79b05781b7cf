package com.vmware.statsplatform.activity.persistence.v2;

/**
 * Constants use to denote execution state
 *  
 */
public enum ExecutionState {
	/**
	 * Declaration order fixes ordinal() and compareTo, so reordering the constants changes both.
	 */
	EXECUTING, ROLLINGBACK, COMPLETED
}
