// Replacement of outside code (not served by any registry): written from this project's callers.
package com.integrien.alive.common.adapter3.describe;

/** Stress settings of one resource container. */
public class StressedResourceContainerSettingsDescribe {

    private boolean hidden;
    private boolean enabled;
    private Double stressedPercentThreshold;
    private boolean slaEntireRange;
    private Integer slaDuration;

    public boolean isHidden() { return hidden; }
    public boolean isEnabled() { return enabled; }
    public Double getStressedPercentThreshold() { return stressedPercentThreshold; }
    public boolean isSlaEntireRange() { return slaEntireRange; }
    public Integer getSlaDuration() { return slaDuration; }
}
