// Replacement of outside code (not served by any registry): written from this project's callers.
package com.integrien.alive.common.adapter3.describe;

import java.util.Map;

/** Usable capacity settings: HA use, calculation rule, buffers and overcommit per container. */
public class UsableCapacitySettingsDescribe {

    private boolean useHA;
    private CapacityCalculationRuleDescribe capacityCalculationRule;
    private Map<String, CapacityBufferResourceContainerSettingsDescribe> capacityBufferResourceContainerSettingMap;
    private Map<String, OverCommitResourceContainerSettingsDescribe> overCommitResourceContainerSettingMap;

    public boolean isUseHA() { return useHA; }
    public CapacityCalculationRuleDescribe getCapacityCalculationRule() { return capacityCalculationRule; }
    public Map<String, CapacityBufferResourceContainerSettingsDescribe> getCapacityBufferResourceContainerSettingMap() { return capacityBufferResourceContainerSettingMap; }
    public Map<String, OverCommitResourceContainerSettingsDescribe> getOverCommitResourceContainerSettingMap() { return overCommitResourceContainerSettingMap; }
}
