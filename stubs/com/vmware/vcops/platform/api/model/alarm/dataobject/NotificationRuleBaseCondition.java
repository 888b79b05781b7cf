// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.platform.api.model.alarm.dataobject;

import java.io.Serializable;

/**
 * Base of the conditions of a notification rule.
 */
public abstract class NotificationRuleBaseCondition implements Serializable {

    private static final long serialVersionUID = 1L;
}
