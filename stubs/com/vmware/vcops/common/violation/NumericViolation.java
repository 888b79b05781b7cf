// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.common.violation;

/**
 * Violation of a numeric metric.
 */
public class NumericViolation extends MetricViolation {
    private static final long serialVersionUID = 1L;
}
