// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.platform.api.model.policy;

import java.util.List;

/**
 * Idle settings: filter threshold, how the per container conditions are joined, and the per container settings.
 */
public class IdleSettings extends PolicyElementBase {

    private static final long serialVersionUID = 1L;

    public static final LogicOperator DEFAULT_LOGIC_OPERATOR = LogicOperator.OR;

    private Double filterThreshold;

    private LogicOperator logicOperator;

    private List<IdleResourceContainerSettings> resourceContainerSettings;

    public IdleSettings() {
    }

    public IdleSettings(Double filterThreshold, LogicOperator logicOperator, List<IdleResourceContainerSettings> resourceContainerSettings) {
        this.filterThreshold = filterThreshold;
        this.logicOperator = logicOperator;
        this.resourceContainerSettings = resourceContainerSettings;
    }
}
