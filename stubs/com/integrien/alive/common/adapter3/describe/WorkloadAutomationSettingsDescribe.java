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
    public void setConsolidationSettingsDescribe(WorkloadAutomationConsolidationSettingsDescribe consolidationSettingsDescribe) { this.consolidationSettingsDescribe = consolidationSettingsDescribe; }
    public WorkloadAutomationRebalanceSettingsDescribe getRebalanceSettingsDescribe() { return rebalanceSettingsDescribe; }
    public void setRebalanceSettingsDescribe(WorkloadAutomationRebalanceSettingsDescribe rebalanceSettingsDescribe) { this.rebalanceSettingsDescribe = rebalanceSettingsDescribe; }
    public WorkloadAutomationChangeSecondaryProviderSettingsDescribe getChangeSecondaryProviderSettingsDescribe() { return changeSecondaryProviderSettingsDescribe; }
    public void setChangeSecondaryProviderSettingsDescribe(WorkloadAutomationChangeSecondaryProviderSettingsDescribe changeSecondaryProviderSettingsDescribe) { this.changeSecondaryProviderSettingsDescribe = changeSecondaryProviderSettingsDescribe; }
    public WorkloadAutomationSecondaryProviderSettingsDescribe getSecondaryProviderSettingsDescribe() { return secondaryProviderSettingsDescribe; }
    public void setSecondaryProviderSettingsDescribe(WorkloadAutomationSecondaryProviderSettingsDescribe secondaryProviderSettingsDescribe) { this.secondaryProviderSettingsDescribe = secondaryProviderSettingsDescribe; }
    public WorkloadAutomationConsumerSelectionSettingsDescribe getConsumerSettingsDescribe() { return consumerSettingsDescribe; }
    public void setConsumerSettingsDescribe(WorkloadAutomationConsumerSelectionSettingsDescribe consumerSettingsDescribe) { this.consumerSettingsDescribe = consumerSettingsDescribe; }
    public WorkloadAutomationMinimumHeadroomSettingsDescribe getMinimumHeadroomSettingsDescribe() { return minimumHeadroomSettingsDescribe; }
    public void setMinimumHeadroomSettingsDescribe(WorkloadAutomationMinimumHeadroomSettingsDescribe minimumHeadroomSettingsDescribe) { this.minimumHeadroomSettingsDescribe = minimumHeadroomSettingsDescribe; }
}
