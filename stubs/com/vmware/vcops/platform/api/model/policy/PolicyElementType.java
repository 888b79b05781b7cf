// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.platform.api.model.policy;

/**
 * The kinds of settings a policy holds per resource kind.
 */
public enum PolicyElementType {
    STRESSED, USABLE_CAPACITY, WORKLOAD, CAPACITY_TIME_REMAINING, TIME, RECLAIMABLE_CAPACITY, DENSITY, WORKLOAD_CONSOLIDATION, WORKLOAD_REBALACNCE, WORKLOAD_SECONDARY_PROVIDER, WORKLOAD_SECONDARY_PROVIDER_SELECTION, WORKLOAD_CONSUMER_SELECTION, WORKLOAD_MINIMUM_HEADROOM, PROBLEM, SYMPTOM, METRIC_ATTRIBUTE, SUPER_METRIC_ATTRIBUTE, CUSTOM_PROFILE
}
