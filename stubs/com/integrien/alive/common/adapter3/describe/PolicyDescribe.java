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
    public String getResourceKind() { return resourceKind; }
    public WorkloadAutomationSettingsDescribe getWorkloadAutomationSettingsDescribe() { return workloadAutomationSettingsDescribe; }
    public StressedSettingsDescribe getStressedSettings() { return stressedSettings; }
    public UsableCapacitySettingsDescribe getUsableCapacitySettings() { return usableCapacitySettings; }
    public WorkloadSettingsDescribe getWorkloadSettings() { return workloadSettings; }
    public CapacityTimeRemainingSettingsDescribe getCapacityTimeRemainingSettings() { return capacityTimeRemainingSettings; }
    public TimeSettingsDescribe getTimeSettings() { return timeSettings; }
    public ReclaimableCapacitySettingsDescribe getReclaimableCapacitySettings() { return reclaimableCapacitySettings; }
    public DensitySettingsDescribe getDensitySettings() { return densitySettings; }
}
