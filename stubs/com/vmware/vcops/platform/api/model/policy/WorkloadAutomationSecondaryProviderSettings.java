// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.platform.api.model.policy;

/**
 * Workload automation: how secondary providers are selected (local ones, by name criteria).
 */
public class WorkloadAutomationSecondaryProviderSettings extends PolicyElementBase {

    private static final long serialVersionUID = 1L;

    private boolean notUseLocalSecondaryProvider;

    private boolean notUseSecondaryProviderNameCriteria;

    private String nameCriteria;

    public WorkloadAutomationSecondaryProviderSettings() {
    }

    public WorkloadAutomationSecondaryProviderSettings(boolean notUseLocalSecondaryProvider, boolean notUseSecondaryProviderNameCriteria, String nameCriteria) {
        this.notUseLocalSecondaryProvider = notUseLocalSecondaryProvider;
        this.notUseSecondaryProviderNameCriteria = notUseSecondaryProviderNameCriteria;
        this.nameCriteria = nameCriteria;
    }
}
