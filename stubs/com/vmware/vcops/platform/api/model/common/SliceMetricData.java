// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.platform.api.model.common;

import java.io.Serializable;

public class SliceMetricData implements Serializable {

    private static final long serialVersionUID = 1L;
}
