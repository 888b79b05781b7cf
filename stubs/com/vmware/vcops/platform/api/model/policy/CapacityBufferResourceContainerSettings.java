// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.platform.api.model.policy;

/**
 * The capacity buffer settings of one resource container.
 */
public class CapacityBufferResourceContainerSettings extends BasePolicyResourceContainerSettings {

    private static final long serialVersionUID = 1L;

    private Double capacityBufferPercentThreshold;

    public CapacityBufferResourceContainerSettings() {
    }

    public void setCapacityBufferPercentThreshold(Double capacityBufferPercentThreshold) {
        this.capacityBufferPercentThreshold = capacityBufferPercentThreshold;
    }
}
