// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.platform.api.model.policy;

/**
 * Powered off settings: the filter threshold.
 */
public class PoweredOffSettings extends PolicyElementBase {

    private static final long serialVersionUID = 1L;

    private Double filterThreshold;

    public PoweredOffSettings() {
    }

    public PoweredOffSettings(Double filterThreshold) {
        this.filterThreshold = filterThreshold;
    }

    public Double getFilterThreshold() {
        return filterThreshold;
    }

    public void setFilterThreshold(Double filterThreshold) {
        this.filterThreshold = filterThreshold;
    }
}
