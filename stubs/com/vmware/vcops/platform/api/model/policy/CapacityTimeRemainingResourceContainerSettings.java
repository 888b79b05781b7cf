// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.platform.api.model.policy;

/**
 * The capacity time remaining settings of one resource container.
 */
public class CapacityTimeRemainingResourceContainerSettings extends BasePolicyResourceContainerSettings {

    private static final long serialVersionUID = 1L;

    public CapacityTimeRemainingResourceContainerSettings() {
    }
}
