// Replacement of outside code (not served by any registry): written from this project's callers.
package com.integrien.alive.common.adapter3.describe;

/** Capacity buffer of one resource container. */
public class CapacityBufferResourceContainerSettingsDescribe {

    private boolean hidden;
    private boolean enabled;
    private Double capacityBufferPercentThreshold;

    public boolean isHidden() { return hidden; }
    public boolean isEnabled() { return enabled; }
    public Double getCapacityBufferPercentThreshold() { return capacityBufferPercentThreshold; }
}
