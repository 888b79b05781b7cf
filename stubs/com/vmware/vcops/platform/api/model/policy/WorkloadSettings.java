// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.platform.api.model.policy;

import java.util.List;

/**
 * Workload settings, per resource container.
 */
public class WorkloadSettings extends PolicyElementBase {

    private static final long serialVersionUID = 1L;

    private List<WorkloadResourceContainerSettings> resourceContainerSettings;

    public WorkloadSettings() {
    }

    public WorkloadSettings(List<WorkloadResourceContainerSettings> resourceContainerSettings) {
        this.resourceContainerSettings = resourceContainerSettings;
    }
}
