// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.platform.common.alarm;

import java.io.Serializable;

/**
 * A device involved in a fault alarm.
 */
public class FaultAlarmDevice implements Serializable {

    private static final long serialVersionUID = 1L;
}
