// Replacement of outside code (not served by any registry): written from this project's callers.
package com.integrien.alive.common.adapter3.describe;

/** Unused settings of one resource container. */
public class UnUsedResourceContainerSettingsDescribe {

    private boolean hidden;
    private boolean enabled;
    private Double unUsedThreshold;

    public boolean isHidden() { return hidden; }
    public boolean isEnabled() { return enabled; }
    public Double getUnUsedThreshold() { return unUsedThreshold; }
}
