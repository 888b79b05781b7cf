// Replacement of outside code (not served by any registry): written from this project's callers.
package com.integrien.alive.common.adapter3.describe;

/** One key and value of metadata on a method or value shape. */
public class MetadataDescribe {

    private String key;
    private String value;

    public String getKey() { return key; }
    public String getValue() { return value; }
}
