// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.platform.api.model.policy;

import java.util.List;

/**
 * Stress settings: how the per container conditions are joined, and the per container settings.
 */
public class StressedSettings extends PolicyElementBase {

    private static final long serialVersionUID = 1L;

    public static final LogicOperator DEFAULT_LOGIC_OPERATOR = LogicOperator.OR;

    private LogicOperator logicOperator;

    private List<StressedResourceContainerSettings> resourceContainerSettings;

    public StressedSettings() {
    }

    public StressedSettings(LogicOperator logicOperator, List<StressedResourceContainerSettings> resourceContainerSettings) {
        this.logicOperator = logicOperator;
        this.resourceContainerSettings = resourceContainerSettings;
    }
}
