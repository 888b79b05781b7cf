// Replacement of outside code (not served by any registry): written from this project's callers.
package com.integrien.alive.common.adapter3.describe;

/** One unit of a unit type, with its factor to the base unit and its place in the order. */
public class UnitDescribe {

    private String key;
    private Integer nameKey;
    private Double conversionFactor;
    private Integer order;

    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }
    public Integer getNameKey() { return nameKey; }
    public void setNameKey(Integer nameKey) { this.nameKey = nameKey; }
    public Double getConversionFactor() { return conversionFactor; }
    public void setConversionFactor(Double conversionFactor) { this.conversionFactor = conversionFactor; }
    public Integer getOrder() { return order; }
    public void setOrder(Integer order) { this.order = order; }
}
