// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.common.violation;

/**
 * Violation raised by an event rather than by a metric.
 */
public class EventViolation extends Violation {
    private static final long serialVersionUID = 1L;

    @Override
    public boolean equals(Object o) {
        return o instanceof EventViolation;
    }

    @Override
    public int hashCode() {
        return EventViolation.class.hashCode();
    }
}
