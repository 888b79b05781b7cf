// Replacement of outside code (not served by any registry): written from this project's callers.
package com.integrien.alive.common.adapter3.describe;

/** Underused settings. */
public class UnderusedSettingsDescribe {

    private Double recommendedSizePercentThreshold;
    private Double underusedPercentThreshold;
    private LogicOperatorDescribe logicOperator;

    public Double getRecommendedSizePercentThreshold() { return recommendedSizePercentThreshold; }
    public void setRecommendedSizePercentThreshold(Double recommendedSizePercentThreshold) { this.recommendedSizePercentThreshold = recommendedSizePercentThreshold; }
    public Double getUnderusedPercentThreshold() { return underusedPercentThreshold; }
    public void setUnderusedPercentThreshold(Double underusedPercentThreshold) { this.underusedPercentThreshold = underusedPercentThreshold; }
    public LogicOperatorDescribe getLogicOperator() { return logicOperator; }
    public void setLogicOperator(LogicOperatorDescribe logicOperator) { this.logicOperator = logicOperator; }
}
