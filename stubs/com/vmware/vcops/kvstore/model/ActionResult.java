// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.kvstore.model;

/**
 * Outcome of one item of a batch action.
 */
public enum ActionResult {
    ADDED,
    UPDATED,
    DELETED,
    NOT_FOUND,
    VERSION_MISMATCH,
    FAILED
}
