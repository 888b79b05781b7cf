// Replacement of outside code (not served by any registry): written from this project's callers.
package com.integrien.alive.common.adapter3.describe;

import java.util.Map;

/** Idle settings, per resource container key. */
public class IdleSettingsDescribe {

    private Double filterThreshold;
    private LogicOperatorDescribe logicOperator;
    private Map<String, IdleResourceContainerSettingsDescribe> resourceContainerSettingMap;

    public Double getFilterThreshold() { return filterThreshold; }
    public LogicOperatorDescribe getLogicOperator() { return logicOperator; }
    public Map<String, IdleResourceContainerSettingsDescribe> getResourceContainerSettingMap() { return resourceContainerSettingMap; }
}
