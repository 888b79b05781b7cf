// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.platform.api.model.symptomdefinition;

import com.integrien.alive.common.adapter3.MetricKey;

/**
 * Condition on metric events of a metric (any metric when the key is null).
 */
public class MetricEventCondition extends EventCondition {

    private static final long serialVersionUID = 1L;

    public MetricEventCondition(int operator, int eventType, int eventSubType, MetricKey key) {
        super(Constants.ConditionTypeEnum.CONDITION_METRIC_EVENT, operator, eventType, eventSubType, key);
    }
}
