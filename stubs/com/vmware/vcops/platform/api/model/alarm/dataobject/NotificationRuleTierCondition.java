// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.platform.api.model.alarm.dataobject;

/**
 * Notification rule condition on the tiers.
 */
public class NotificationRuleTierCondition extends NotificationRuleBaseCondition {

    private static final long serialVersionUID = 1L;
}
