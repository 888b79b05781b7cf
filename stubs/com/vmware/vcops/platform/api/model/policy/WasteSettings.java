// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.platform.api.model.policy;

import java.util.List;

/**
 * Waste settings, per resource container.
 */
public class WasteSettings extends PolicyElementBase {

    private static final long serialVersionUID = 1L;

    private List<WasteResourceContainerSettings> resourceContainerSettings;

    public WasteSettings() {
    }

    public WasteSettings(List<WasteResourceContainerSettings> resourceContainerSettings) {
        this.resourceContainerSettings = resourceContainerSettings;
    }
}
