// Replacement of outside code (not served by any registry): written from this project's callers.
package com.integrien.alive.common.adapter3.describe;

import java.util.List;

/** A unit type and its units. */
public class UnitTypeDescribe {

    private String key;
    private List<UnitDescribe> units;

    public String getKey() { return key; }
    public List<UnitDescribe> getUnits() { return units; }
}
