// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.kvstore.model;

/**
 * How the conditions of a metadata query combine.
 */
public enum ConditionalOperator {
    AND,
    OR
}
