// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.platform.common.alarm;

import java.io.Serializable;

/**
 * Extra information carried by an alarm; the kinds are the subclasses.
 */
public abstract class AlarmInfo implements Serializable {

    private static final long serialVersionUID = 1L;
}
