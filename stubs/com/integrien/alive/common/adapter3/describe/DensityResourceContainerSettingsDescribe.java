// Replacement of outside code (not served by any registry): written from this project's callers.
package com.integrien.alive.common.adapter3.describe;

/** Density settings of one resource container. */
public class DensityResourceContainerSettingsDescribe {

    private boolean hidden;
    private boolean enabled;

    public boolean isHidden() { return hidden; }
    public boolean isEnabled() { return enabled; }
}
