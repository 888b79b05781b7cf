// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.platform.api.model.symptomdefinition;

import com.integrien.alive.common.adapter3.MetricKey;

/**
 * Hard threshold on a super metric, compared with a number or a policy setting.
 */
public class HTSMCondition extends Condition {

    private static final long serialVersionUID = 1L;

    private final Double value;

    private final String settingValue;

    public HTSMCondition(int operator, MetricKey key, boolean instanced, Double value, String settingValue) {
        super(Constants.ConditionTypeEnum.CONDITION_HT_SUPER, operator, key, null, instanced);
        this.value = value;
        this.settingValue = settingValue;
    }

    public Double getValue() {
        return value;
    }

    public String getSettingValue() {
        return settingValue;
    }

    @Override
    protected Object[] ownFields() {
        return new Object[] {value, settingValue};
    }
}
