/*
 * Holds one resource relationship record as a mutable, serializable value: two resource UUIDs, a
 * relation type, a period start and end, an internal relation id, a creation time and an adapter
 * instance id. It can be filled through the all-fields constructor or through the no-argument
 * constructor and then the setters. Equality and hashing cover all eight fields and handle null,
 * so instances work as keys in hash-based collections as long as they are not changed while
 * stored.
 */
package com.vmware.statsplatform.persistence.his;

import java.io.Serializable;
import java.util.UUID;

public class SerializedResourceRelationshipRow implements Serializable {

    /**
     * Fixed stream version for Java serialization; changing it makes instances serialized earlier
     * fail to deserialize with InvalidClassException.
     */
    private static final long serialVersionUID = 456295102010817837L;

    private UUID resourceId;

    private UUID relationResourceId;

    private String relationType;
    
    /**
     * All numeric fields are boxed types, so each may be null; equals, hashCode and toString
     * handle null for every field.
     */
    private Long periodStartTime;
    
    private Long periodEndTime;
    
    private Integer relationInternalId;
    
    private Long creationTime;
    
    private Integer adapterInstanceId;

    /**
     * Leaves every field null until the setters are called.
     */
    public SerializedResourceRelationshipRow() {
    
    }
    
    /**
     * Stores each argument directly without checks, so null arguments are accepted and kept as
     * they are.
     */
    public SerializedResourceRelationshipRow(UUID resourceId,
    		UUID relationResourceId, String relationType,
    		Long periodStartTime, Long periodEndTime,
    		Integer relationInternalId, Long creationTime,
    		Integer adapterInstanceId) {
    	this.resourceId = resourceId;
    	this.relationResourceId = relationResourceId;
    	this.relationType = relationType;
    	this.periodStartTime = periodStartTime;
    	this.periodEndTime = periodEndTime;
    	this.relationInternalId = relationInternalId;
    	this.creationTime = creationTime;
    	this.adapterInstanceId = adapterInstanceId;
    }
    
    public UUID getResourceId() {
        return resourceId;
    }
    
    public void setResourceId(UUID resourceId) {
        this.resourceId = resourceId;
    }

    public UUID getRelationResourceId() {
        return relationResourceId;
    }

    public void setRelationResourceId(UUID relationResourceId) {
        this.relationResourceId = relationResourceId;
    }

    public String getRelationType() {
        return relationType;
    }

    public void setRelationType(String relationType) {
        this.relationType = relationType;
    }

    public Long getPeriodStartTime() {
        return periodStartTime;
    }

    public void setPeriodStartTime(Long periodStartTime) {
        this.periodStartTime = periodStartTime;
    }

    public Long getPeriodEndTime() {
        return periodEndTime;
    }

    public void setPeriodEndTime(Long periodEndTime) {
        this.periodEndTime = periodEndTime;
    }

    public Integer getRelationInternalId() {
        return relationInternalId;
    }

    public void setRelationInternalId(Integer relationInternalId) {
        this.relationInternalId = relationInternalId;
    }

    public Long getCreationTime() {
        return creationTime;
    }

    public void setCreationTime(Long creationTime) {
        this.creationTime = creationTime;
    }

    public Integer getAdapterInstanceId() {
        return adapterInstanceId;
    }

    public void setAdapterInstanceId(Integer adapterInstanceId) {
        this.adapterInstanceId = adapterInstanceId;
    }

    @Override
    public String toString() {
        // Lists all eight fields in declaration order; a null field prints as the text null.
        return "SerializedResourceRelationshipRow [resourceId=" + resourceId
                + ", relationResourceId=" + relationResourceId
                + ", relationType=" + relationType + ", periodStartTime="
                + periodStartTime + ", periodEndTime=" + periodEndTime
                + ", relationInternalId=" + relationInternalId
                + ", creationTime=" + creationTime + ", adapterInstanceId="
                + adapterInstanceId + "]";
    }

    @Override
    public int hashCode() {
        // Folds the eight fields in a fixed order with the usual multiplier of 31, using 0 for a
        // null field. For a row built with the no-argument constructor, result starts at 1 and is
        // multiplied by 31 eight times, giving 31^8, which wraps in int arithmetic to -1807454463.
        // Any field added to equals must be added here too, or rows that are equal could hash
        // differently.
        final int prime = 31;
        int result = 1;
        result = prime * result
                + ((adapterInstanceId == null) ? 0 : adapterInstanceId.hashCode());
        result = prime * result
                + ((creationTime == null) ? 0 : creationTime.hashCode());
        result = prime * result
                + ((periodEndTime == null) ? 0 : periodEndTime.hashCode());
        result = prime * result
                + ((periodStartTime == null) ? 0 : periodStartTime.hashCode());
        result = prime * result
                + ((relationInternalId == null) ? 0 : relationInternalId.hashCode());
        result = prime * result
                + ((relationResourceId == null) ? 0 : relationResourceId.hashCode());
        result = prime * result
                + ((relationType == null) ? 0 : relationType.hashCode());
        result = prime * result
                + ((resourceId == null) ? 0 : resourceId.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        // The same instance returns true before any field is read.
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Requires an exact class match, so an instance of a subclass never equals an instance of
        // this class, even with identical fields.
        if (getClass() != obj.getClass())
            return false;
        SerializedResourceRelationshipRow other = (SerializedResourceRelationshipRow) obj;
        // Each field follows the same pattern: two nulls match, a null against a non-null does
        // not, and otherwise the value's own equals decides; the first mismatch returns false.
        if (adapterInstanceId == null) {
            if (other.adapterInstanceId != null)
                return false;
        } else if (!adapterInstanceId.equals(other.adapterInstanceId))
            return false;
        if (creationTime == null) {
            if (other.creationTime != null)
                return false;
        } else if (!creationTime.equals(other.creationTime))
            return false;
        if (periodEndTime == null) {
            if (other.periodEndTime != null)
                return false;
        } else if (!periodEndTime.equals(other.periodEndTime))
            return false;
        if (periodStartTime == null) {
            if (other.periodStartTime != null)
                return false;
        } else if (!periodStartTime.equals(other.periodStartTime))
            return false;
        if (relationInternalId == null) {
            if (other.relationInternalId != null)
                return false;
        } else if (!relationInternalId.equals(other.relationInternalId))
            return false;
        if (relationResourceId == null) {
            if (other.relationResourceId != null)
                return false;
        } else if (!relationResourceId.equals(other.relationResourceId))
            return false;
        if (relationType == null) {
            if (other.relationType != null)
                return false;
        } else if (!relationType.equals(other.relationType))
            return false;
        if (resourceId == null) {
            if (other.resourceId != null)
                return false;
        } else if (!resourceId.equals(other.resourceId))
            return false;
        // Reached only when all eight fields matched.
        return true;
    }
}
