// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.platform.api.model.policy;

/**
 * Underused settings: recommended size and underused thresholds in percent, and how they are joined.
 */
public class UnderusedSettings extends PolicyElementBase {

    private static final long serialVersionUID = 1L;

    public static final LogicOperator DEFAULT_LOGIC_OPERATOR = LogicOperator.OR;

    private Double recommendedSizePercentThreshold;

    private Double underusedPercentThreshold;

    private LogicOperator logicOperator;

    public UnderusedSettings() {
    }

    public UnderusedSettings(Double recommendedSizePercentThreshold, Double underusedPercentThreshold, LogicOperator logicOperator) {
        this.recommendedSizePercentThreshold = recommendedSizePercentThreshold;
        this.underusedPercentThreshold = underusedPercentThreshold;
        this.logicOperator = logicOperator;
    }
}
