/*
 * Describes one relation to a resource: its name, type, target document id, adapter instance id
 * and creation time, serialized by XStream with the name, type and adapter id as XML attributes.
 * The three-, four- and one-argument constructors chain to the five-argument one, which sets
 * defaults and the timestamp. equals and hashCode use only name, type and resource id, so two
 * relations differing only in creation time or adapter instance count as equal.
 */
package com.vmware.statsplatform.persistence.resource;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.vmware.vcops.platform.common.XDBDocumentID;

import java.io.Serializable;

@XStreamAlias("RelationResourceId")
public class RelationResourceId implements Serializable {
	private static final long serialVersionUID = -3801262554264842194L;

	@XStreamAsAttribute
	@XStreamAlias("Relation")
	String relation;

	@XStreamAsAttribute
	@XStreamAlias("RelationType")
	RelationType relationType;

	@XStreamAlias("ResourceId")
	XDBDocumentID resourceId;

	@XStreamAlias("CreationTime")
	long creationTime; // timestamp which is set when this relation is created.

	@XStreamAsAttribute
	@XStreamAlias("adapterInstanceId")
	Integer adapterInstanceId;

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		RelationResourceId that = (RelationResourceId) o;

		// Null-safe checks: two null names match, while null and non-null do not.
		if (relation != null ? !relation.equals(that.relation) : that.relation != null) return false;
		// Enum values are compared by identity, so two null types also match.
		if (relationType != that.relationType) return false;
		return !(resourceId != null ? !resourceId.equals(that.resourceId) : that.resourceId != null);

	}

	@Override
	public int hashCode() {
		// Hashes the same three fields that equals compares, so equal objects share a hash.
		int result = relation != null ? relation.hashCode() : 0;
		result = 31 * result + (relationType != null ? relationType.hashCode() : 0);
		result = 31 * result + (resourceId != null ? resourceId.hashCode() : 0);
		return result;
	}

	@Override
	public String toString() {
		return "RelationResourceId{" +
			"relation='" + relation + '\'' +
			", relationType=" + relationType +
			", resourceId=" + resourceId +
			", creationTime=" + creationTime +
			", adapterInstanceId=" + adapterInstanceId +
			'}';
	}

    /**
     * Defaults to relation "CHILD", with no type and no adapter instance, stamped with the current
     * time.
     */
    public RelationResourceId(XDBDocumentID id) {
        this("CHILD", null, id, null);
    }

    public RelationResourceId(String relation, RelationType relationType, XDBDocumentID id) {
        this(relation, relationType, id, null);
    }

    public RelationResourceId(String relation, RelationType relationType, XDBDocumentID id, Integer adapterInstanceId) {
        this(relation, relationType, id, adapterInstanceId, 0L);
    }

	public RelationResourceId(String relation, RelationType relationType, XDBDocumentID id, Integer adapterInstanceId, long creationTime) {
        // A null name becomes "CHILD" and others are upper-cased, e.g. "parent" becomes "PARENT".
        // setRelation stores its value unchanged.
        if (relation == null) {
            this.relation = "CHILD";
        }
        else {
            this.relation = relation.toUpperCase();
        }
		this.relationType = relationType;
		// Builds a new XDBDocumentID from id rather than keeping the caller's object.
		this.resourceId = new XDBDocumentID(id);
        this.adapterInstanceId = adapterInstanceId;
		// 0L means "now", so a creation time of exactly zero cannot be kept through this
		// constructor.
		if (creationTime == 0L) {
			this.creationTime = System.currentTimeMillis();
		} else {
			this.creationTime = creationTime;
		}
    }

    /**
     * Copies the name as it stands, with no upper-casing or default, and keeps the source's
     * creation time.
     */
    public RelationResourceId (RelationResourceId in) {
        this.relation = in.relation;
        this.relationType = in.relationType;
        this.resourceId = new XDBDocumentID (in.resourceId);
        this.adapterInstanceId = in.adapterInstanceId;
		this.creationTime = in.getCreationTime();
    }

	/**
	 * Only the creation time is set here; name, type, resource id and adapter id stay null.
	 */
	public RelationResourceId() {
		this.creationTime = System.currentTimeMillis();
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

	public XDBDocumentID getResourceId() {
		return resourceId;
	}

	public void setResourceId(XDBDocumentID resourceId) {
		this.resourceId = resourceId;
	}

	public long getCreationTime() {
		return creationTime;
	}

	public void setCreationTime(long creationTime) {
		this.creationTime = creationTime;
	}

    public Integer getAdapterInstanceId() {
        return adapterInstanceId;
    }

    public void setAdapterInstanceId(Integer adapterInstanceId) {
        this.adapterInstanceId = adapterInstanceId;
    }
}
