// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.platform.api.model.policy;

/**
 * How the conditions of a policy setting are joined.
 */
public enum LogicOperator {
    AND, OR
}
