// Replacement of outside code (not served by any registry): written from this project's callers.
package com.integrien.alive.common.adapter3.describe;

/** An event that clears a fault. */
public class ClearEventDescribe {

    private String key;
    private Integer nameKey;

    public String getKey() { return key; }
    public Integer getNameKey() { return nameKey; }
}
