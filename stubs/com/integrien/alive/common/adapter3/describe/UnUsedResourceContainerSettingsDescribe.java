// Replacement of outside code (not served by any registry): written from this project's callers.
package com.integrien.alive.common.adapter3.describe;

/** Unused settings of one resource container. */
public class UnUsedResourceContainerSettingsDescribe {

    private boolean hidden;
    private boolean enabled;
    private Double unUsedThreshold;

    public boolean isHidden() { return hidden; }
    public void setHidden(boolean hidden) { this.hidden = hidden; }
    public boolean isEnabled() { return enabled; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }
    public Double getUnUsedThreshold() { return unUsedThreshold; }
    public void setUnUsedThreshold(Double unUsedThreshold) { this.unUsedThreshold = unUsedThreshold; }
}
