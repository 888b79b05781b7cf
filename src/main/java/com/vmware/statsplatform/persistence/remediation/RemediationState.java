package com.vmware.statsplatform.persistence.remediation;

/**
 * State of one step of a remediation action.
 */
public enum RemediationState {
    STARTING,
    STARTED,
    COMPLETED,
    FAILED
}
