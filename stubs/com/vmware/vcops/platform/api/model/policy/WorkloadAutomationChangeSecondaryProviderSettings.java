// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.platform.api.model.policy;

/**
 * Workload automation: whether the secondary provider may be changed.
 */
public class WorkloadAutomationChangeSecondaryProviderSettings extends PolicyElementBase {

    private static final long serialVersionUID = 1L;

    private boolean changeSecondaryProvider;

    public WorkloadAutomationChangeSecondaryProviderSettings() {
    }

    public WorkloadAutomationChangeSecondaryProviderSettings(boolean changeSecondaryProvider) {
        this.changeSecondaryProvider = changeSecondaryProvider;
    }
}
