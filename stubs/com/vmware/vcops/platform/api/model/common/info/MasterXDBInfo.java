// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.platform.api.model.common.info;

import java.io.Serializable;

/**
 * State of the master SQL database as seen by the HA coordinator.
 */
public class MasterXDBInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    public enum Status {
        UP, DOWN, MAYBE
    }

    private Status status;

    public MasterXDBInfo() {
    }
}
