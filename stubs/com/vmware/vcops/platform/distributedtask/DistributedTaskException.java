// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.platform.distributedtask;

/**
 * A distributed task could not be handled.
 */
public class DistributedTaskException extends Exception {

    private static final long serialVersionUID = 1L;

    public DistributedTaskException(String message) {
        super(message);
    }
}
