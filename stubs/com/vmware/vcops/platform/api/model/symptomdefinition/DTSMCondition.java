// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.platform.api.model.symptomdefinition;

import com.integrien.alive.common.adapter3.MetricKey;

/**
 * Dynamic threshold on a super metric.
 */
public class DTSMCondition extends Condition {

    private static final long serialVersionUID = 1L;

    public DTSMCondition(int operator, MetricKey key, boolean instanced) {
        super(Constants.ConditionTypeEnum.CONDITION_DT_SUPER, operator, key, null, instanced);
    }
}
