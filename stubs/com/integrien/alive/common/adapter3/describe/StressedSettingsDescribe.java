// Replacement of outside code (not served by any registry): written from this project's callers.
package com.integrien.alive.common.adapter3.describe;

import java.util.Map;

/** Stress settings, per resource container key. */
public class StressedSettingsDescribe {

    private Map<String, StressedResourceContainerSettingsDescribe> resourceContainerSettingMap;
    private LogicOperatorDescribe logicOperator;

    public Map<String, StressedResourceContainerSettingsDescribe> getResourceContainerSettingMap() { return resourceContainerSettingMap; }
    public LogicOperatorDescribe getLogicOperator() { return logicOperator; }
}
