// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.platform.common.scheduletypeinfo;

import java.io.Serializable;

/**
 * Type details of a maintenance schedule, stored with the schedule.
 */
public class ScheduleTypeInfo implements Serializable {

    private static final long serialVersionUID = 1L;
}
