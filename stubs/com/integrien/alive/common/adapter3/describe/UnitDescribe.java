// Replacement of outside code (not served by any registry): written from this project's callers.
package com.integrien.alive.common.adapter3.describe;

/** One unit of a unit type, with its factor to the base unit and its place in the order. */
public class UnitDescribe {

    private String key;
    private Integer nameKey;
    private Double conversionFactor;
    private Integer order;

    public String getKey() { return key; }
    public Integer getNameKey() { return nameKey; }
    public Double getConversionFactor() { return conversionFactor; }
    public Integer getOrder() { return order; }
}
