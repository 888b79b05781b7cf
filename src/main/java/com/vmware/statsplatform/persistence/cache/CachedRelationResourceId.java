/*
 * Serializable cache form of a relation to another resource, keeping the target's integer internal
 * id instead of a full document id. Identity, through equals and hashCode, uses only the target
 * id, the relation name ignoring case, and the relation type. Adapter id and creation time travel
 * with the object but never affect set or map lookups.
 */
package com.vmware.statsplatform.persistence.cache;

import com.vmware.statsplatform.persistence.resource.RelationResourceId;
import com.vmware.statsplatform.persistence.resource.RelationType;

import java.io.Serializable;
import java.util.Locale;

public class CachedRelationResourceId implements Serializable {
    private static final long serialVersionUID = -6446120795526941693L;
    
    String relation;
    /**
     * The defaults of CONTAINER, -1 and -1 hold only for the no-argument constructor; the other
     * constructors overwrite them.
     */
    RelationType relationType = RelationType.CONTAINER;
    int resourceId;
    int adapterId = -1;
    long creationTime=-1;
    
    /**
     * A null adapter instance id keeps adapterId at -1. Unboxing getCreationTime and calling
     * getResourceId assume both are non-null.
     */
    public CachedRelationResourceId(RelationResourceId id)
    {
        relation = id.getRelation();
        relationType = id.getRelationType();
        resourceId = id.getResourceId().getInternalId();
        if (id.getAdapterInstanceId() != null)
        {
            adapterId = id.getAdapterInstanceId();
        }
        creationTime = id.getCreationTime();
    }
    
    /**
     * A field-by-field copy; relation is shared, which is harmless since String is immutable.
     */
    public CachedRelationResourceId(CachedRelationResourceId targetInstance)
    {
        relation = targetInstance.relation;
        relationType = targetInstance.relationType;
        resourceId = targetInstance.resourceId;
        adapterId  = targetInstance.adapterId;
        creationTime = targetInstance.creationTime;
    }
    
    public CachedRelationResourceId() {
    }
    
    public long getCreationTime() {
        return creationTime;
    }

    public void setCreationTime(long creationTime) {
        this.creationTime = creationTime;
    }

    public String getRelation() {
        return relation;
    }

    public void setRelation(String relation) {
        this.relation = relation;
    }

    public RelationType getRelationType() {
        return relationType;
    }

    public void setRelationType(RelationType relationType) {
        this.relationType = relationType;
    }

    public int getResourceId() {
        return resourceId;
    }

    public void setResourceId(int resourceId) {
        this.resourceId = resourceId;
    }

    public int getAdapterId() {
        return adapterId;
    }

    public void setAdapterId(int adapterId) {
        this.adapterId = adapterId;
    }
    
    /**
     * creationTime is not printed.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        sb.append("resourceId = ").append(resourceId);
        sb.append(", relation = ").append(relation);
        sb.append(", relationType = ").append(relationType);
        sb.append(", adapterId = ").append(adapterId);

        return sb.toString();
    }

    /**
     * adapterId and creationTime are ignored. For example, two ids with resourceId 5, relation
     * "Parent" and "parent", the same type and adapters 3 and 7 are equal, so a HashSet keeps only
     * one of them.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CachedRelationResourceId that = (CachedRelationResourceId) o;

        if (resourceId != that.resourceId) return false;
        if ((relation != null) ? !relation.equalsIgnoreCase(that.relation) : that.relation != null) return false;
        if (relationType != that.relationType) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // relation is compared case-insensitively in equals, so hash it the same way
        int result = (relation != null) ? relation.toLowerCase(Locale.ROOT).hashCode() : 0;
        result = 31 * result + (relationType != null ? relationType.hashCode() : 0);
        // adapterId and creationTime are left out to match equals, so the example pair above also
        // hashes the same.
        result = 31 * result + resourceId;


        return result;
    }
}
