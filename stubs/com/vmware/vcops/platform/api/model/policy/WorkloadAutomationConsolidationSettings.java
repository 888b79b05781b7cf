// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.platform.api.model.policy;

/**
 * Workload automation: how far workloads are consolidated.
 */
public class WorkloadAutomationConsolidationSettings extends PolicyElementBase {

    private static final long serialVersionUID = 1L;

    public enum DefaultProviderSelectionSettings {
        FULL_CONSOLIDATE, CONSOLDATE_WITH_BUFFER, DO_NOT_CONSOLIDATE
    }

    private DefaultProviderSelectionSettings defaultProviderSelectionSettings;

    public WorkloadAutomationConsolidationSettings() {
    }

    public WorkloadAutomationConsolidationSettings(DefaultProviderSelectionSettings defaultProviderSelectionSettings) {
        this.defaultProviderSelectionSettings = defaultProviderSelectionSettings;
    }
}
