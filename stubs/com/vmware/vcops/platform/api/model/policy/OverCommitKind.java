// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.platform.api.model.policy;

/**
 * How an over-commit threshold is expressed.
 */
public enum OverCommitKind {
    RATIO, PERCENT
}
