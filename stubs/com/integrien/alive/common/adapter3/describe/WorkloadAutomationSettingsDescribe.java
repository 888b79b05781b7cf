// Replacement of outside code (not served by any registry): written from this project's callers.
package com.integrien.alive.common.adapter3.describe;

/** Workload automation settings. */
public class WorkloadAutomationSettingsDescribe {

    private WorkloadAutomationConsolidationSettingsDescribe consolidationSettingsDescribe;
    private WorkloadAutomationRebalanceSettingsDescribe rebalanceSettingsDescribe;
    private WorkloadAutomationChangeSecondaryProviderSettingsDescribe changeSecondaryProviderSettingsDescribe;
    private WorkloadAutomationSecondaryProviderSettingsDescribe secondaryProviderSettingsDescribe;
    private WorkloadAutomationConsumerSelectionSettingsDescribe consumerSettingsDescribe;
    private WorkloadAutomationMinimumHeadroomSettingsDescribe minimumHeadroomSettingsDescribe;

    public WorkloadAutomationConsolidationSettingsDescribe getConsolidationSettingsDescribe() { return consolidationSettingsDescribe; }
    public WorkloadAutomationRebalanceSettingsDescribe getRebalanceSettingsDescribe() { return rebalanceSettingsDescribe; }
    public WorkloadAutomationChangeSecondaryProviderSettingsDescribe getChangeSecondaryProviderSettingsDescribe() { return changeSecondaryProviderSettingsDescribe; }
    public WorkloadAutomationSecondaryProviderSettingsDescribe getSecondaryProviderSettingsDescribe() { return secondaryProviderSettingsDescribe; }
    public WorkloadAutomationConsumerSelectionSettingsDescribe getConsumerSettingsDescribe() { return consumerSettingsDescribe; }
    public WorkloadAutomationMinimumHeadroomSettingsDescribe getMinimumHeadroomSettingsDescribe() { return minimumHeadroomSettingsDescribe; }
}
