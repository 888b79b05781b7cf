// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.platform.api.model.policy;

/**
 * Workload automation: how far workloads are rebalanced.
 */
public class WorkloadAutomationRebalanceSettings extends PolicyElementBase {

    private static final long serialVersionUID = 1L;

    public enum RebalanceThresholdSettings {
        FULL_BALANCE, CONSERVATIVE_BALANCE, CONTENTION_FREE
    }

    private RebalanceThresholdSettings rebalanceThresholdSettings;

    public WorkloadAutomationRebalanceSettings() {
    }

    public WorkloadAutomationRebalanceSettings(RebalanceThresholdSettings rebalanceThresholdSettings) {
        this.rebalanceThresholdSettings = rebalanceThresholdSettings;
    }
}
