// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.platform.api.model.utils;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * Checks and conversions of model values.
 */
public final class MiscUtils {

    private MiscUtils() {
    }

    /** Throws IllegalArgumentException when the value is longer than maxLength; null passes. */
    public static void checkLength(String value, int maxLength) {
        if (value != null && value.length() > maxLength) {
            throw new IllegalArgumentException("Value is longer than " + maxLength + " characters: " + value.length());
        }
    }

    /** The value with HTML special characters escaped; null stays null. */
    public static String escapeHtml(String value) {
        return value == null ? null : StringEscapeUtils.escapeHtml(value);
    }
}
