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
    public void setHidden(boolean hidden) { this.hidden = hidden; }
    public boolean isEnabled() { return enabled; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }
    public Double getStressedPercentThreshold() { return stressedPercentThreshold; }
    public void setStressedPercentThreshold(Double stressedPercentThreshold) { this.stressedPercentThreshold = stressedPercentThreshold; }
    public boolean isSlaEntireRange() { return slaEntireRange; }
    public void setSlaEntireRange(boolean slaEntireRange) { this.slaEntireRange = slaEntireRange; }
    public Integer getSlaDuration() { return slaDuration; }
    public void setSlaDuration(Integer slaDuration) { this.slaDuration = slaDuration; }
}
