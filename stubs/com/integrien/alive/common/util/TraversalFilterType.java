// Replacement of outside code (not served by any registry): written from this project's callers.
package com.integrien.alive.common.util;

/** How a traversal spec filters the resources it walks to (read by name from the describe). */
public enum TraversalFilterType {
    NONE,
    INCLUDE,
    EXCLUDE;
}
