// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.platform.common;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Shares one String instance per distinct value.
 */
public final class StringReferenceCache {

    private static final StringReferenceCache INSTANCE = new StringReferenceCache();

    private final ConcurrentMap<String, String> strings = new ConcurrentHashMap<String, String>();

    private StringReferenceCache() {
    }

    public static StringReferenceCache getInstance() {
        return INSTANCE;
    }

    /** The shared instance equal to the given string (null stays null). */
    public String get(String value) {
        if (value == null) {
            return null;
        }
        String prev = strings.putIfAbsent(value, value);
        return (prev != null) ? prev : value;
    }
}
