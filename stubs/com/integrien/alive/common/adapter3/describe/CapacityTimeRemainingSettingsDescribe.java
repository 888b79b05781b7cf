// Replacement of outside code (not served by any registry): written from this project's callers.
package com.integrien.alive.common.adapter3.describe;

import java.util.Map;

/** Time remaining settings and their per-container flags. */
public class CapacityTimeRemainingSettingsDescribe {

    private CapacityDeterminationDescribe capacityDetermination;
    private Double provisioningTimeThreshold;
    private boolean useStress;
    private boolean includeCommittedProjects;
    private Map<String, CapacityTimeRemainingResourceContainerSettingsDescribe> resourceContainerSettingMap;

    public CapacityDeterminationDescribe getCapacityDetermination() { return capacityDetermination; }
    public Double getProvisioningTimeThreshold() { return provisioningTimeThreshold; }
    public boolean isUseStress() { return useStress; }
    public boolean isIncludeCommittedProjects() { return includeCommittedProjects; }
    public Map<String, CapacityTimeRemainingResourceContainerSettingsDescribe> getResourceContainerSettingMap() { return resourceContainerSettingMap; }
}
