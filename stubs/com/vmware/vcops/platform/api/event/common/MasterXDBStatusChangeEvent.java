// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.platform.api.event.common;

import com.vmware.vcops.platform.api.model.common.info.MasterXDBInfo;

import java.io.Serializable;

/**
 * Sent when the status of the master SQL database changes.
 */
public class MasterXDBStatusChangeEvent implements Serializable {

    private static final long serialVersionUID = 1L;

    private final MasterXDBInfo.Status status;

    private final long timestamp = System.currentTimeMillis();

    public MasterXDBStatusChangeEvent(MasterXDBInfo.Status status) {
        this.status = status;
    }

    @Override
    public String toString() {
        return "MasterXDBStatusChangeEvent[" + status + "]";
    }
}
