// Replacement of outside code (not served by any registry): written from this project's callers.
package com.integrien.alive.common.adapter3.describe;

import java.util.Map;

/** Unused settings, per resource container key. */
public class UnUsedSettingsDescribe {

    private Map<String, UnUsedResourceContainerSettingsDescribe> resourceContainerSettingMap;

    public Map<String, UnUsedResourceContainerSettingsDescribe> getResourceContainerSettingMap() { return resourceContainerSettingMap; }
}
