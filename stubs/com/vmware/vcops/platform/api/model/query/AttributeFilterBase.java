// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.platform.api.model.query;

import java.io.Serializable;

/**
 * Base of attribute filters of queries.
 */
public abstract class AttributeFilterBase implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Kinds of attribute; the toString is the prefix that marks the kind in attribute names. */
    public enum IdentifierType {
        /** A resource element, prefixed "Data:". */
        DATA("Data:");

        private final String prefix;

        IdentifierType(String prefix) {
            this.prefix = prefix;
        }

        @Override
        public String toString() {
            return prefix;
        }
    }
}
