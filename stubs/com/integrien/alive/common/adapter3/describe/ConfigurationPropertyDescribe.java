// Replacement of outside code (not served by any registry): written from this project's callers.
package com.integrien.alive.common.adapter3.describe;

/** A single configuration property. */
public class ConfigurationPropertyDescribe extends ConfigurationPropertyType {

    private Boolean isKey;

    public Boolean getIsKey() { return isKey; }
}
