// Replacement of outside code (not served by any registry): written from this project's callers.
package com.integrien.alive.common.adapter3.describe;

import java.util.Map;

/** Density settings, per resource container key. */
public class DensitySettingsDescribe {

    private Map<String, DensityResourceContainerSettingsDescribe> resourceContainerSettingMap;

    public Map<String, DensityResourceContainerSettingsDescribe> getResourceContainerSettingMap() { return resourceContainerSettingMap; }
}
