// Replacement of outside code (not served by any registry): written from this project's callers.
package com.integrien.alive.common.adapter3.describe;

/** One localized name: its numeric key with a short and a long text. */
public class NameDescribe {

    private Integer key;
    private String shortDescription;
    private String longDescription;

    public Integer getKey() { return key; }
    public void setKey(Integer key) { this.key = key; }
    public String getShortDescription() { return shortDescription; }
    public void setShortDescription(String shortDescription) { this.shortDescription = shortDescription; }
    public String getLongDescription() { return longDescription; }
}
