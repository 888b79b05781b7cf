// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.platform.api.model.policy;

import java.util.List;

/**
 * Density settings, per resource container.
 */
public class DensitySettings extends PolicyElementBase {

    private static final long serialVersionUID = 1L;

    private List<DensityResourceContainerSettings> resourceContainerSettings;

    public DensitySettings() {
    }

    public DensitySettings(List<DensityResourceContainerSettings> resourceContainerSettings) {
        this.resourceContainerSettings = resourceContainerSettings;
    }
}
