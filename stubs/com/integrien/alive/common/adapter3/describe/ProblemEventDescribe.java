// Replacement of outside code (not served by any registry): written from this project's callers.
package com.integrien.alive.common.adapter3.describe;

/** An event that raises a fault, with its fault score. */
public class ProblemEventDescribe {

    private String key;
    private Integer nameKey;
    private Integer faultScore;

    public String getKey() { return key; }
    public Integer getNameKey() { return nameKey; }
    public Integer getFaultScore() { return faultScore; }
}
