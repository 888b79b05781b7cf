// Replacement of outside code (not served by any registry): written from this project's callers.
package com.integrien.alive.common.adapter3.describe;

/** How far workload automation rebalances. */
public class WorkloadAutomationRebalanceSettingsDescribe {

    private RebalanceThresholdSettingsDescribe rebalanceThresholdSettings;

    public enum RebalanceThresholdSettingsDescribe {
        FULL_BALANCE, CONSERVATIVE_BALANCE, CONTENTION_FREE
    }

    public RebalanceThresholdSettingsDescribe getRebalanceThresholdSettings() { return rebalanceThresholdSettings; }
}
