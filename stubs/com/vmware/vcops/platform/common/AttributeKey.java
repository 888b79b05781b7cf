// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.platform.common;

import java.io.Serializable;

/**
 * Key of a metric attribute (a metric key without its instance part), compared by its text.
 */
public class AttributeKey implements Serializable {

    private static final long serialVersionUID = 1L;

    private String attribute;

    public AttributeKey() {
    }

    public String getAttribute() {
        return attribute;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AttributeKey)) {
            return false;
        }
        String other = ((AttributeKey) o).attribute;
        return attribute == null ? other == null : attribute.equals(other);
    }

    @Override
    public int hashCode() {
        return attribute == null ? 0 : attribute.hashCode();
    }

    @Override
    public String toString() {
        return attribute;
    }
}
