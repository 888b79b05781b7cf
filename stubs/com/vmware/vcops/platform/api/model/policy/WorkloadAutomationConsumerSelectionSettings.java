// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.platform.api.model.policy;

/**
 * Workload automation: which consumers are moved first.
 */
public class WorkloadAutomationConsumerSelectionSettings extends PolicyElementBase {

    private static final long serialVersionUID = 1L;

    public enum ConsumerSelectionSettings {
        LARGEST_FIRST, SMALLEST_FIRST
    }

    private ConsumerSelectionSettings consumerSelectionSettings;

    public WorkloadAutomationConsumerSelectionSettings() {
    }

    public WorkloadAutomationConsumerSelectionSettings(ConsumerSelectionSettings consumerSelectionSettings) {
        this.consumerSelectionSettings = consumerSelectionSettings;
    }
}
