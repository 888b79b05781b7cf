package com.vmware.statsplatform.activity.api;

/**
 * Thrown when no activity (definition or execution) is known under the given name or id.
 */
public class ActivityNotFoundException extends Exception {
    private static final long serialVersionUID = 1L;

    public ActivityNotFoundException(String message) {
        super(message);
    }
}
