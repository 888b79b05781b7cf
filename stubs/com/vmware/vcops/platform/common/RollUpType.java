// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.platform.common;

/**
 * How values of an attribute are rolled up over time.
 */
public enum RollUpType {
    AVG,
    SUM,
    MIN,
    MAX,
    LATEST,
    COUNT
}
