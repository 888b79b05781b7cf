// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.platform.api.model.policy;

/**
 * The stress settings of one resource container.
 */
public class StressedResourceContainerSettings extends BasePolicyResourceContainerSettings {

    private static final long serialVersionUID = 1L;

    private Double stressedPercentThreshold;

    private boolean slaEntireRange;

    private Integer slaDuration;

    public StressedResourceContainerSettings() {
    }

    public void setStressedPercentThreshold(Double stressedPercentThreshold) {
        this.stressedPercentThreshold = stressedPercentThreshold;
    }

    public void setSlaEntireRange(boolean slaEntireRange) {
        this.slaEntireRange = slaEntireRange;
    }

    public void setSlaDuration(Integer slaDuration) {
        this.slaDuration = slaDuration;
    }
}
