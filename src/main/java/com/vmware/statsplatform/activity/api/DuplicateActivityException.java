package com.vmware.statsplatform.activity.api;

/**
 * Thrown when an activity is registered under a name that is already registered.
 */
public class DuplicateActivityException extends Exception {
    private static final long serialVersionUID = 1L;

    public DuplicateActivityException(String activityName) {
        super(activityName);
    }
}
