// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.platform.api.configuration;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * A configuration key with its set of values.
 */
public class KeyValuesEntry implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String key;

    private final HashSet<String> values;

    public KeyValuesEntry(String key, Set<String> values) {
        this.key = key;
        this.values = values == null ? new HashSet<String>() : new HashSet<String>(values);
    }

    /** The values, as a HashSet. */
    public Set<String> getValues() {
        return values;
    }

    @Override
    public String toString() {
        return key + "=" + values;
    }
}
