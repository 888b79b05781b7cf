// Replacement of outside code (not served by any registry): written from this project's callers.
package com.integrien.alive.common.adapter3.describe;

/** Maps a user interface configuration to a launch configuration. */
public class UiConfigurationMappingDescribe {

    private String uiConfigKey;
    private String launchConfigKey;
    private int displayOrder;

    public String getUiConfigKey() { return uiConfigKey; }
    public String getLaunchConfigKey() { return launchConfigKey; }
    public int getDisplayOrder() { return displayOrder; }
}
