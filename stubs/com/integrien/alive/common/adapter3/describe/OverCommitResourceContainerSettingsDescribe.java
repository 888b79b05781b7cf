// Replacement of outside code (not served by any registry): written from this project's callers.
package com.integrien.alive.common.adapter3.describe;

/** Overcommit of one resource container. */
public class OverCommitResourceContainerSettingsDescribe {

    private boolean hidden;
    private boolean enabled;
    private OverCommitKindDescribe overCommitkind;
    private Double overCommitThreshold;

    public boolean isHidden() { return hidden; }
    public boolean isEnabled() { return enabled; }
    public OverCommitKindDescribe getOverCommitkind() { return overCommitkind; }
    public Double getOverCommitThreshold() { return overCommitThreshold; }
}
