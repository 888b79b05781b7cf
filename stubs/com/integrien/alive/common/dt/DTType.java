// Replacement of outside code (not served by any registry): written from this project's callers.
package com.integrien.alive.common.dt;

/** The kind of a dynamic threshold plugin. */
public enum DTType {
    statistical,
    plugin;
}
