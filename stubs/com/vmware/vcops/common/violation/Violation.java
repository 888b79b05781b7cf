// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.common.violation;

import java.io.Serializable;

/**
 * What made an alarm trigger. Stored as JSON (through Gson) and XML (through XStream), so the
 * subclasses are plain data.
 */
public abstract class Violation implements Serializable {
    private static final long serialVersionUID = 1L;
}
