// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.platform.api.model.policy;

import java.util.List;

/**
 * Unused capacity settings, per resource container.
 */
public class UnUsedSettings extends PolicyElementBase {

    private static final long serialVersionUID = 1L;

    private List<UnUsedResourceContainerSettings> resourceContainerSettings;

    public UnUsedSettings() {
    }

    public UnUsedSettings(List<UnUsedResourceContainerSettings> resourceContainerSettings) {
        this.resourceContainerSettings = resourceContainerSettings;
    }
}
