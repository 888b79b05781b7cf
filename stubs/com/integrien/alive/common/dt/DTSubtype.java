// Replacement of outside code (not served by any registry): written from this project's callers.
package com.integrien.alive.common.dt;

/** The statistical model of an attribute's dynamic threshold. */
public enum DTSubtype {
    multinomial,
    gaussian,
    linear,
    constant;

    /** Matches the name ignoring case; null for null or an unknown name. */
    public static DTSubtype fromString(String name) {
        if (name != null) {
            for (DTSubtype s : values()) {
                if (s.name().equalsIgnoreCase(name.trim())) {
                    return s;
                }
            }
        }
        return null;
    }
}
