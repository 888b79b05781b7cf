// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.platform.api.model.symptomdefinition;

import com.integrien.alive.common.adapter3.MetricKey;

/**
 * Condition on a property: compared with a number, a string or a target property.
 */
public class PropertyCondition extends Condition {

    private static final long serialVersionUID = 1L;

    private final Double value;

    private final String stringValue;

    private final String settingValue;

    private final Constants.ValueTypeEnum valueType;

    private final Constants.ThresholdTypeEnum thresholdType;

    public PropertyCondition(int operator, MetricKey key, Double value, String settingValue) {
        this(operator, key, null, value, null, settingValue, Constants.ValueTypeEnum.NUMERIC,
                Constants.ThresholdTypeEnum.STATIC);
    }

    public PropertyCondition(int operator, MetricKey key, String stringValue, String settingValue) {
        this(operator, key, null, null, stringValue, settingValue, Constants.ValueTypeEnum.STRING,
                Constants.ThresholdTypeEnum.STATIC);
    }

    public PropertyCondition(int operator, MetricKey key, MetricKey targetKey, Constants.ValueTypeEnum valueType,
            Constants.ThresholdTypeEnum thresholdType) {
        this(operator, key, targetKey, null, null, null, valueType, thresholdType);
    }

    private PropertyCondition(int operator, MetricKey key, MetricKey targetKey, Double value, String stringValue,
            String settingValue, Constants.ValueTypeEnum valueType, Constants.ThresholdTypeEnum thresholdType) {
        super(Constants.ConditionTypeEnum.CONDITION_PROPERTY, operator, key, targetKey, false);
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
