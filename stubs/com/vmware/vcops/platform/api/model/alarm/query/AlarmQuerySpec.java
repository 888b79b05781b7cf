// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.platform.api.model.alarm.query;

import java.io.Serializable;

public class AlarmQuerySpec implements Serializable {

    private static final long serialVersionUID = 1L;
}
