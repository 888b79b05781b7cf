// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.platform.api.model.symptomdefinition;

import com.integrien.alive.common.adapter3.MetricKey;

/**
 * Dynamic threshold on a metric: the metric leaves its learned range in the operator's direction.
 */
public class DTCondition extends Condition {

    private static final long serialVersionUID = 1L;

    public DTCondition(int operator, MetricKey key, boolean instanced) {
        super(Constants.ConditionTypeEnum.CONDITION_DT, operator, key, null, instanced);
    }
}
