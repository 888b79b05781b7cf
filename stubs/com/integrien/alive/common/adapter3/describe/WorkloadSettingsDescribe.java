// Replacement of outside code (not served by any registry): written from this project's callers.
package com.integrien.alive.common.adapter3.describe;

import java.util.Map;

/** Workload settings, per resource container key. */
public class WorkloadSettingsDescribe {

    private Map<String, WorkloadResourceContainerSettingsDescribe> resourceContainerSettingMap;

    public Map<String, WorkloadResourceContainerSettingsDescribe> getResourceContainerSettingMap() { return resourceContainerSettingMap; }
}
