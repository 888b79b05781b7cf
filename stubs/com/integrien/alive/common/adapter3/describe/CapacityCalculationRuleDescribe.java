// Replacement of outside code (not served by any registry): written from this project's callers.
package com.integrien.alive.common.adapter3.describe;

/** How usable capacity is calculated. */
public enum CapacityCalculationRuleDescribe {
    LAST_KNOWN, CAPACITY_TREND
}
