/*
 * Carries one property-history value as seven fields filled one at a time through setters. Its
 * identity is purely by value, so two rows given the same setter calls are equal and hash alike.
 * Since every field is mutable and feeds the hash, changing a row after it was put in a hash-based
 * set or map leaves it in the wrong bucket.
 */
package com.vmware.statsplatform.persistence.his;

import java.io.Serializable;
import java.util.Objects;
import java.util.UUID;

/**
 * Plain mutable copy of one hd_resource_property_history row, carried inside a
 * HisSerializedResource. Every field is nullable; equals and hashCode compare all seven fields.
 */
public class SerializedResourcePropertyRow implements Serializable {

    private static final long serialVersionUID = 7169023387212573194L;

    private UUID resourceId;

    private String propertyInstanceName;

    /**
     * Boxed Long so an unset time stays null and compares unequal to a time of 0.
     */
    private Long periodStartTime;

    private Long periodEndTime;

    private String propertyType;

    private String propertyCategory;

    private String propertyValue;

    /**
     * Leaves every field null; each getter returns null until its setter is called.
     */
    public SerializedResourcePropertyRow() {

    }

    public void setResourceId(UUID resourceId) {
        this.resourceId = resourceId;
    }

    public String getPropertyInstanceName() {
        return propertyInstanceName;
    }

    public void setPropertyInstanceName(String propertyInstanceName) {
        this.propertyInstanceName = propertyInstanceName;
    }

    public Long getPeriodStartTime() {
        return periodStartTime;
    }

    public void setPeriodStartTime(Long periodStartTime) {
        this.periodStartTime = periodStartTime;
    }

    public void setPeriodEndTime(Long periodEndTime) {
        this.periodEndTime = periodEndTime;
    }

    public String getPropertyType() {
        return propertyType;
    }

    public void setPropertyType(String propertyType) {
        this.propertyType = propertyType;
    }

    public String getPropertyCategory() {
        return propertyCategory;
    }

    public void setPropertyCategory(String propertyCategory) {
        this.propertyCategory = propertyCategory;
    }

    public String getPropertyValue() {
        return propertyValue;
    }

    public void setPropertyValue(String propertyValue) {
        this.propertyValue = propertyValue;
    }

    @Override
    public String toString() {
        // String concatenation prints a null field as "null", so unset fields remain visible in
        // the output.
        return "SerializedResourcePropertyRow [resourceId=" + resourceId
                + ", propertyInstanceName=" + propertyInstanceName
                + ", periodStartTime=" + periodStartTime
                + ", periodEndTime=" + periodEndTime
                + ", propertyType=" + propertyType
                + ", propertyCategory=" + propertyCategory
                + ", propertyValue=" + propertyValue + "]";
    }

    @Override
    public int hashCode() {
        // Objects.hash combines the fields in this order with null hashing as 0, so swapping the
        // type and category values generally changes the hash even though the same strings are
        // present.
        return Objects.hash(resourceId, propertyInstanceName, periodStartTime, periodEndTime, propertyType,
                propertyCategory, propertyValue);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        // getClass keeps subclass instances unequal to plain rows, so equals stays symmetric.
        if (obj == null || getClass() != obj.getClass())
            return false;
        SerializedResourcePropertyRow other = (SerializedResourcePropertyRow) obj;
        // Objects.equals treats two nulls as equal, so two freshly constructed rows are equal to
        // each other.
        return Objects.equals(resourceId, other.resourceId)
                && Objects.equals(propertyInstanceName, other.propertyInstanceName)
                && Objects.equals(periodStartTime, other.periodStartTime)
                && Objects.equals(periodEndTime, other.periodEndTime)
                && Objects.equals(propertyType, other.propertyType)
                && Objects.equals(propertyCategory, other.propertyCategory)
                && Objects.equals(propertyValue, other.propertyValue);
    }
}
