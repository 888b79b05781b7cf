// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.platform.distributedtask;

/**
 * A task of the same name is already running.
 */
public class AlreadyRunningException extends DistributedTaskException {

    private static final long serialVersionUID = 1L;

    public AlreadyRunningException(String message) {
        super(message);
    }
}
