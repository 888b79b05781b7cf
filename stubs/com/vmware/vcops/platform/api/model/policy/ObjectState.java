// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.platform.api.model.policy;

/**
 * Whether a policy package entry is enabled or disabled by hand.
 */
public enum ObjectState {
    MANUAL_ENABLED, MANUAL_DISABLED
}
