// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.platform.api.model.alertdefinition.dataobject;

import java.io.Serializable;

public class AlertState implements Serializable {

    private static final long serialVersionUID = 1L;
}
