// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.platform.api.model.policy;

import java.util.List;

/**
 * Usable capacity settings: whether HA is used, the calculation rule, and the capacity buffer and over-commit settings per resource container.
 */
public class UsableCapacitySettings extends PolicyElementBase {

    private static final long serialVersionUID = 1L;

    public static final CapacityCalculationRule DEFAULT_CAPACITY_CALCULATION_RULE = CapacityCalculationRule.LAST_KNOWN;

    private boolean useHA;

    private CapacityCalculationRule capacityCalculationRule;

    private List<CapacityBufferResourceContainerSettings> capacityBufferResourceContainerSettings;

    private List<OverCommitResourceContainerSettings> overCommitResourceContainerSettings;

    public UsableCapacitySettings() {
    }

    public UsableCapacitySettings(boolean useHA, CapacityCalculationRule capacityCalculationRule, List<CapacityBufferResourceContainerSettings> capacityBufferResourceContainerSettings, List<OverCommitResourceContainerSettings> overCommitResourceContainerSettings) {
        this.useHA = useHA;
        this.capacityCalculationRule = capacityCalculationRule;
        this.capacityBufferResourceContainerSettings = capacityBufferResourceContainerSettings;
        this.overCommitResourceContainerSettings = overCommitResourceContainerSettings;
    }
}
