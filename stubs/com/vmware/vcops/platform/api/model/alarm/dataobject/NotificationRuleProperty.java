// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.platform.api.model.alarm.dataobject;

import java.io.Serializable;

/**
 * A property a notification rule hands to its notification plugin.
 */
public class NotificationRuleProperty implements Serializable {

    private static final long serialVersionUID = 1L;
}
