// Replacement of outside code (not served by any registry): written from this project's callers.
package com.integrien.alive.common.adapter3.describe;

/** One allowed value of an enumerated property. */
public class EnumDescribe {

    private String value;
    private Boolean valueDefault;

    public String getValue() { return value; }
    public Boolean getValueDefault() { return valueDefault; }
}
