// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.platform.api.model.common.param;

import java.io.Serializable;
import java.util.Collection;
import java.util.UUID;

/**
 * Selects maintenance schedules by id and/or name; null selects all, empty none.
 */
public class MaintenanceScheduleSearchParam implements Serializable {

    private static final long serialVersionUID = 1L;

    public Collection<UUID> maintenanceShcheduleIds;

    public Collection<String> names;
}
