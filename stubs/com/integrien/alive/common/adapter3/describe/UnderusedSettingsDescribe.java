// Replacement of outside code (not served by any registry): written from this project's callers.
package com.integrien.alive.common.adapter3.describe;

/** Underused settings. */
public class UnderusedSettingsDescribe {

    private Double recommendedSizePercentThreshold;
    private Double underusedPercentThreshold;
    private LogicOperatorDescribe logicOperator;

    public Double getRecommendedSizePercentThreshold() { return recommendedSizePercentThreshold; }
    public Double getUnderusedPercentThreshold() { return underusedPercentThreshold; }
    public LogicOperatorDescribe getLogicOperator() { return logicOperator; }
}
