// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.platform.api.model.policy;

/**
 * The idle settings of one resource container.
 */
public class IdleResourceContainerSettings extends BasePolicyResourceContainerSettings {

    private static final long serialVersionUID = 1L;

    private Double idleThreshold;

    public IdleResourceContainerSettings() {
    }

    public void setIdleThreshold(Double idleThreshold) {
        this.idleThreshold = idleThreshold;
    }
}
