// Replacement of outside code (not served by any registry): written from this project's callers.
package com.integrien.alive.common.adapter3.config;

import java.io.Serializable;

/** One identifier of a resource: its key, its value and whether it is part of the resource's identity. */
public class ResourceIdentifierConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    private String key;
    private String value;
    private boolean partOfUniqueness;

    public ResourceIdentifierConfig(String key, String value, boolean partOfUniqueness) {
        this.key = key;
        this.value = value;
        this.partOfUniqueness = partOfUniqueness;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    public boolean isPartOfUniqueness() {
        return partOfUniqueness;
    }

    @Override
    public String toString() {
        return key + "=" + value + (partOfUniqueness ? "" : "(info)");
    }
}
