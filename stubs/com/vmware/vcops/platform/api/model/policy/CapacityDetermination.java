// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.platform.api.model.policy;

/**
 * Which capacity time remaining is computed against.
 */
public enum CapacityDetermination {
    TOTAL, USABLE
}
