// Replacement of outside code (not served by any registry): written from this project's callers.
package com.integrien.alive.common.adapter3.describe;

import java.util.Map;

/** Waste settings, per resource container key. */
public class WasteSettingsDescribe {

    private Map<String, WasteResourceContainerSettingsDescribe> resourceContainerSettingMap;

    public Map<String, WasteResourceContainerSettingsDescribe> getResourceContainerSettingMap() { return resourceContainerSettingMap; }
}
