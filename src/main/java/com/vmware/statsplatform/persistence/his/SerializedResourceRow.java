/*
 * Carries the columns of one resource row as boxed values so they can travel with a serialized
 * resource. A caller fills the fields through setters in any order and nothing checks them.
 * toString, hashCode and equals each read all seven fields, so two rows built from the same column
 * values print alike, hash alike and compare equal.
 */
package com.vmware.statsplatform.persistence.his;

import java.io.Serializable;
import java.util.Objects;
import java.util.UUID;

/**
 * Plain mutable copy of one hd_resource row, carried inside a HisSerializedResource. Every field
 * is nullable; equals and hashCode compare all seven fields.
 */
public class SerializedResourceRow implements Serializable {

    /**
     * Java serialization checks this fixed value, so streams written by a build with a different
     * value fail to deserialize with InvalidClassException.
     */
    private static final long serialVersionUID = -2736480718524165961L;

    private UUID resourceId;

    /**
     * Boxed so that a column that was never set stays null instead of reading as 0.
     */
    private Integer internalId;

    /**
     * Long rather than long, so a missing time is null and stays distinct from a stored zero.
     */
    private Long creationTime;

    private Long deletionTime;

    private String adapterKind;

    private String resourceKind;

    private String resourceName;

    /**
     * Leaves every field null; each getter returns null until its setter is called.
     */
    public SerializedResourceRow() {

    }

    public void setResourceId(UUID resourceId) {
        this.resourceId = resourceId;
    }

    public Integer getInternalId() {
        return internalId;
    }

    public void setInternalId(Integer internalId) {
        this.internalId = internalId;
    }

    public Long getCreationTime() {
        return creationTime;
    }

    public void setCreationTime(Long creationTime) {
        this.creationTime = creationTime;
    }

    public Long getDeletionTime() {
        return deletionTime;
    }

    public void setDeletionTime(Long deletionTime) {
        this.deletionTime = deletionTime;
    }

    public String getAdapterKind() {
        return adapterKind;
    }

    public void setAdapterKind(String adapterKind) {
        this.adapterKind = adapterKind;
    }

    public String getResourceKind() {
        return resourceKind;
    }

    public void setResourceKind(String resourceKind) {
        this.resourceKind = resourceKind;
    }

    public String getResourceName() {
        return resourceName;
    }

    public void setResourceName(String resourceName) {
        this.resourceName = resourceName;
    }

    @Override
    public String toString() {
        return "SerializedResourceRow [resourceId=" + resourceId
                + ", internalId=" + internalId
                + ", creationTime=" + creationTime
                + ", deletionTime=" + deletionTime
                + ", adapterKind=" + adapterKind
                + ", resourceKind=" + resourceKind
                + ", resourceName=" + resourceName + "]";
    }

    @Override
    public int hashCode() {
        // Objects.hash accepts null elements, so a row with every field unset still hashes. The
        // field list here must stay the same as the one compared in equals, or equal rows could
        // hash differently in sets and maps.
        return Objects.hash(resourceId, internalId, creationTime, deletionTime, adapterKind, resourceKind,
                resourceName);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        // Comparing getClass rather than using instanceof means an instance of a subclass never
        // equals a plain row, which keeps equals symmetric.
        if (obj == null || getClass() != obj.getClass())
            return false;
        SerializedResourceRow other = (SerializedResourceRow) obj;
        // Objects.equals treats two nulls as equal, so two freshly constructed rows compare equal.
        return Objects.equals(resourceId, other.resourceId)
                && Objects.equals(internalId, other.internalId)
                && Objects.equals(creationTime, other.creationTime)
                && Objects.equals(deletionTime, other.deletionTime)
                && Objects.equals(adapterKind, other.adapterKind)
                && Objects.equals(resourceKind, other.resourceKind)
                && Objects.equals(resourceName, other.resourceName);
    }
}
