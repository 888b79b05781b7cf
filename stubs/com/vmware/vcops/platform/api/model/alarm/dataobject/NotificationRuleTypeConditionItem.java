// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.platform.api.model.alarm.dataobject;

import java.io.Serializable;

/**
 * One alert type item of a {@link NotificationRuleTypeCondition}.
 */
public class NotificationRuleTypeConditionItem implements Serializable {

    private static final long serialVersionUID = 1L;
}
