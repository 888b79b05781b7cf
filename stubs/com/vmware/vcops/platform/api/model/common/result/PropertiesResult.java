// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.platform.api.model.common.result;

import java.io.Serializable;

public class PropertiesResult implements Serializable {

    private static final long serialVersionUID = 1L;
}
