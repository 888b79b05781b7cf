// Replacement of outside code (not served by any registry): written from this project's callers.
package com.integrien.alive.common.util;

/** What a traversal spec is used for (read by name from the describe). */
public enum TraversalSpecUseType {
    NAVIGATION,
    AUTHORIZATION,
    DISPLAY;
}
