// Replacement of outside code (not served by any registry): written from this project's callers.
package com.integrien.alive.common.adapter3.describe;

/** A favorite group of attributes. */
public class FavoriteGroupDescribe {

    private String key;
    private Integer nameKey;

    public String getKey() { return key; }
    public Integer getNameKey() { return nameKey; }
}
