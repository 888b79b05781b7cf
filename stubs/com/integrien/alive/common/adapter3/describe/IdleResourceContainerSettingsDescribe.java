// Replacement of outside code (not served by any registry): written from this project's callers.
package com.integrien.alive.common.adapter3.describe;

/** Idle settings of one resource container. */
public class IdleResourceContainerSettingsDescribe {

    private boolean hidden;
    private boolean enabled;
    private Double idleThreshold;

    public boolean isHidden() { return hidden; }
    public boolean isEnabled() { return enabled; }
    public Double getIdleThreshold() { return idleThreshold; }
}
