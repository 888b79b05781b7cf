// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.platform.api.model.symptomdefinition;

import com.integrien.alive.common.adapter3.MetricKey;

/**
 * Hard threshold on a metric: compared with a number, a string, a policy setting or a target
 * metric.
 */
public class HTCondition extends Condition {

    private static final long serialVersionUID = 1L;

    private final Double value;

    private final String stringValue;

    private final String settingValue;

    private final Constants.ValueTypeEnum valueType;

    private final Constants.ThresholdTypeEnum thresholdType;

    /** Static threshold with a number (or a value of the given type). */
    public HTCondition(int operator, MetricKey key, boolean instanced, Double value, String settingValue,
            Constants.ValueTypeEnum valueType) {
        this(operator, key, null, instanced, value, null, settingValue, valueType, Constants.ThresholdTypeEnum.STATIC);
    }

    /** Static threshold with a string. */
    public HTCondition(int operator, MetricKey key, boolean instanced, String stringValue, String settingValue) {
        this(operator, key, null, instanced, null, stringValue, settingValue, Constants.ValueTypeEnum.STRING,
                Constants.ThresholdTypeEnum.STATIC);
    }

    /** Threshold compared with a target metric. */
    public HTCondition(int operator, MetricKey key, MetricKey targetKey, boolean instanced,
            Constants.ValueTypeEnum valueType, Constants.ThresholdTypeEnum thresholdType) {
        this(operator, key, targetKey, instanced, null, null, null, valueType, thresholdType);
    }

    public HTCondition(int operator, MetricKey key, MetricKey targetKey, boolean instanced, Double value,
            String stringValue, String settingValue, Constants.ValueTypeEnum valueType,
            Constants.ThresholdTypeEnum thresholdType) {
        super(Constants.ConditionTypeEnum.CONDITION_HT, operator, key, targetKey, instanced);
        this.value = value;
        this.stringValue = stringValue;
        this.settingValue = settingValue;
        this.valueType = valueType;
        this.thresholdType = thresholdType;
    }

    public Double getValue() {
        return value;
    }

    public String getStringValue() {
        return stringValue;
    }

    public String getSettingValue() {
        return settingValue;
    }

    public Constants.ValueTypeEnum getValueType() {
        return valueType;
    }

    public Constants.ThresholdTypeEnum getThresholdType() {
        return thresholdType;
    }

    @Override
    protected Object[] ownFields() {
        return new Object[] {value, stringValue, settingValue, valueType, thresholdType};
    }
}
