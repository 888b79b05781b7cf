// Replacement of outside code (not served by any registry): written from this project's callers.
package com.integrien.alive.common.adapter3.describe;

/** The unit in which a container's consumption is counted. */
public class ConsumptionCountUnitDescribe {

    private String unitId;
    private Integer unitNameKey;

    public String getUnitId() { return unitId; }
    public Integer getUnitNameKey() { return unitNameKey; }
}
