// Replacement of outside code (not served by any registry): written from this project's callers.
package com.integrien.alive.common.adapter3.describe;

/** The policy settings of one resource kind (or of all kinds, for workload automation). */
public class PolicyDescribe {

    private String adapterKind;
    private String resourceKind;
    private WorkloadAutomationSettingsDescribe workloadAutomationSettingsDescribe;
    private StressedSettingsDescribe stressedSettings;
    private UsableCapacitySettingsDescribe usableCapacitySettings;
    private WorkloadSettingsDescribe workloadSettings;
    private CapacityTimeRemainingSettingsDescribe capacityTimeRemainingSettings;
    private TimeSettingsDescribe timeSettings;
    private ReclaimableCapacitySettingsDescribe reclaimableCapacitySettings;
    private DensitySettingsDescribe densitySettings;

    public String getAdapterKind() { return adapterKind; }
    public void setAdapterKind(String adapterKind) { this.adapterKind = adapterKind; }
    public String getResourceKind() { return resourceKind; }
    public void setResourceKind(String resourceKind) { this.resourceKind = resourceKind; }
    public WorkloadAutomationSettingsDescribe getWorkloadAutomationSettingsDescribe() { return workloadAutomationSettingsDescribe; }
    public void setWorkloadAutomationSettingsDescribe(WorkloadAutomationSettingsDescribe workloadAutomationSettingsDescribe) { this.workloadAutomationSettingsDescribe = workloadAutomationSettingsDescribe; }
    public StressedSettingsDescribe getStressedSettings() { return stressedSettings; }
    public void setStressedSettings(StressedSettingsDescribe stressedSettings) { this.stressedSettings = stressedSettings; }
    public UsableCapacitySettingsDescribe getUsableCapacitySettings() { return usableCapacitySettings; }
    public void setUsableCapacitySettings(UsableCapacitySettingsDescribe usableCapacitySettings) { this.usableCapacitySettings = usableCapacitySettings; }
    public WorkloadSettingsDescribe getWorkloadSettings() { return workloadSettings; }
    public void setWorkloadSettings(WorkloadSettingsDescribe workloadSettings) { this.workloadSettings = workloadSettings; }
    public CapacityTimeRemainingSettingsDescribe getCapacityTimeRemainingSettings() { return capacityTimeRemainingSettings; }
    public void setCapacityTimeRemainingSettings(CapacityTimeRemainingSettingsDescribe capacityTimeRemainingSettings) { this.capacityTimeRemainingSettings = capacityTimeRemainingSettings; }
    public TimeSettingsDescribe getTimeSettings() { return timeSettings; }
    public void setTimeSettings(TimeSettingsDescribe timeSettings) { this.timeSettings = timeSettings; }
    public ReclaimableCapacitySettingsDescribe getReclaimableCapacitySettings() { return reclaimableCapacitySettings; }
    public void setReclaimableCapacitySettings(ReclaimableCapacitySettingsDescribe reclaimableCapacitySettings) { this.reclaimableCapacitySettings = reclaimableCapacitySettings; }
    public DensitySettingsDescribe getDensitySettings() { return densitySettings; }
    public void setDensitySettings(DensitySettingsDescribe densitySettings) { this.densitySettings = densitySettings; }
}
