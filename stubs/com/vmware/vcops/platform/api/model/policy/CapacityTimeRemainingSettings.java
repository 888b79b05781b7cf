// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.platform.api.model.policy;

import java.util.List;

/**
 * Capacity time remaining settings: capacity used, provisioning time threshold (days), use of stress and of committed projects, and the per container settings.
 */
public class CapacityTimeRemainingSettings extends PolicyElementBase {

    private static final long serialVersionUID = 1L;

    public static final CapacityDetermination DEFAULT_CAPACITY_DETERMINATION = CapacityDetermination.USABLE;

    private CapacityDetermination capacityDetermination;

    private Double provisioningTimeThreshold;

    private boolean useStress;

    private boolean includeCommittedProjects;

    private List<CapacityTimeRemainingResourceContainerSettings> resourceContainerSettings;

    public CapacityTimeRemainingSettings() {
    }

    public CapacityTimeRemainingSettings(CapacityDetermination capacityDetermination, Double provisioningTimeThreshold, boolean useStress, boolean includeCommittedProjects, List<CapacityTimeRemainingResourceContainerSettings> resourceContainerSettings) {
        this.capacityDetermination = capacityDetermination;
        this.provisioningTimeThreshold = provisioningTimeThreshold;
        this.useStress = useStress;
        this.includeCommittedProjects = includeCommittedProjects;
        this.resourceContainerSettings = resourceContainerSettings;
    }
}
