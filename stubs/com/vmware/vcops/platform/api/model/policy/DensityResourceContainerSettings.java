// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.platform.api.model.policy;

/**
 * The density settings of one resource container.
 */
public class DensityResourceContainerSettings extends BasePolicyResourceContainerSettings {

    private static final long serialVersionUID = 1L;

    public DensityResourceContainerSettings() {
    }
}
