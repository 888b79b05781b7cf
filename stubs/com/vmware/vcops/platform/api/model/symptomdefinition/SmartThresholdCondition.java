// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.platform.api.model.symptomdefinition;

/**
 * Condition raised by smart (learned) thresholds.
 */
public class SmartThresholdCondition extends Condition {

    private static final long serialVersionUID = 1L;

    public SmartThresholdCondition() {
        super(Constants.ConditionTypeEnum.CONDITION_SMART, 0, null, null, false);
    }
}
