// Replacement of outside code (not served by any registry): written from this project's callers.
package com.integrien.alive.common.adapter3.describe;

/** An event that raises a fault, with its fault score. */
public class ProblemEventDescribe {

    private String key;
    private Integer nameKey;
    private Integer faultScore;

    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }
    public Integer getNameKey() { return nameKey; }
    public void setNameKey(Integer nameKey) { this.nameKey = nameKey; }
    public Integer getFaultScore() { return faultScore; }
    public void setFaultScore(Integer faultScore) { this.faultScore = faultScore; }
}
