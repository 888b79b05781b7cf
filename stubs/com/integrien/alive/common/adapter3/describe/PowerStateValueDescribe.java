// Replacement of outside code (not served by any registry): written from this project's callers.
package com.integrien.alive.common.adapter3.describe;

/** One power state name and the metric value that stands for it. */
public class PowerStateValueDescribe {

    private String state;
    private String value;

    public String getState() { return state; }
    public String getValue() { return value; }
}
