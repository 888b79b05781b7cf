// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.platform.api.model.policy;

/**
 * How usable capacity is calculated.
 */
public enum CapacityCalculationRule {
    LAST_KNOWN, CAPACITY_TREND
}
