// Replacement of outside code (not served by any registry): written from this project's callers.
package com.integrien.alive.common.adapter3.describe;

/** A configuration property holding a set of values. */
public class ConfigurationPropertySetDescribe extends ConfigurationPropertyType {

    private Boolean isDupAllowed;

    public Boolean getIsDupAllowed() { return isDupAllowed; }
}
