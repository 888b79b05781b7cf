// Replacement of outside code (not served by any registry): written from this project's callers.
package com.integrien.alive.common.adapter3.describe;

import java.util.List;

/** The launch configurations of an adapter kind and their user interface mappings. */
public class LaunchConfigurationsDescribe {

    private List<LaunchConfigurationDescribe> launchConfigurations;
    private List<UiConfigurationMappingDescribe> mappingConfigurations;

    public List<LaunchConfigurationDescribe> getLaunchConfigurations() { return launchConfigurations; }
    public List<UiConfigurationMappingDescribe> getMappingConfigurations() { return mappingConfigurations; }
}
