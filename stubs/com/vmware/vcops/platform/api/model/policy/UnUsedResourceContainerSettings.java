// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.platform.api.model.policy;

/**
 * The unused capacity settings of one resource container.
 */
public class UnUsedResourceContainerSettings extends BasePolicyResourceContainerSettings {

    private static final long serialVersionUID = 1L;

    private Double unUsedThreshold;

    public UnUsedResourceContainerSettings() {
    }

    public void setUnUsedThreshold(Double unUsedThreshold) {
        this.unUsedThreshold = unUsedThreshold;
    }
}
