// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.platform.metric.unit;

import java.io.Serializable;

/**
 * A unit of measure of a metric, known by its name (e.g. "KB/s").
 */
public class UnitDefinition implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;

    public UnitDefinition() {
    }

    public String getName() {
        return name;
    }
}
