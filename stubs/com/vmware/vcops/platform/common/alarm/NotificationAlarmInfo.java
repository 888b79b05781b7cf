// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.platform.common.alarm;

/**
 * Information of a notification alarm.
 */
public class NotificationAlarmInfo extends AlarmInfo {

    private static final long serialVersionUID = 1L;
}
