package com.vmware.statsplatform.persistence.metadata;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.io.Serializable;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * This class represents resource context represented by key, resource kind, adapter kind, resource target and filter
 * 
 */

@XStreamAlias("ResourceContextDescribe")
public class ResourceContext implements Serializable {

	/**
	 * Changing this value breaks deserialization of instances serialized with the current one.
	 */
	private static final long serialVersionUID = -7861067695954095091L;

	/*
     * The unique key identifying the context
     */
    @XStreamAlias("Key")
    private String key;

    /*
     * The integer nameKey for the corresponding label for this context
     */
    @XStreamAlias("NameKey")
    private Integer nameKey;

    /**
     * The resource kind of the context.
     */
    @XStreamAlias("ResourceKind")
    private String resourceKind;

    /**
     * The adapter kind of the context.
     */
    @XStreamAlias("AdapterKind")
    private String adapterKind;

    /**
     * Specifies the target class of the context.
     */
    @XStreamAlias("ResourceTarget")
    private String resourceTarget;

    /**
     * Specifies the filter for the context.
     */
    @XStreamAlias("Filter")
    private String filter;

    /**
     * Specifies whether or not this context is a grouping context
     */
    @XStreamAlias("IsGroupedResource")
    private Boolean isGroupedResource;

    /**
     * @return the key
     */
    public String getKey() {
        return key;
    }

    /**
     * @param key
     *            the key to set
     */
    public void setKey(String key) {
        this.key = key;
    }

    /**
     * @return the nameKey
     */
    public Integer getNameKey() {
        return nameKey;
    }

    /**
     * @param nameKey
     *            the nameKey to set
     */
    public void setNameKey(Integer nameKey) {
        this.nameKey = nameKey;
    }

    /**
     * @return the resourceKind
     */
    public String getResourceKind() {
        return resourceKind;
    }

    /**
     * @param resourceKind
     *            the resourceKind to set
     */
    public void setResourceKind(String resourceKind) {
        this.resourceKind = resourceKind;
    }

    /**
     * @return the adapterKind
     */
    public String getAdapterKind() {
        return adapterKind;
    }

    /**
     * @param adapterKind
     *            the adapterKind to set
     */
    public void setAdapterKind(String adapterKind) {
        this.adapterKind = adapterKind;
    }

    /**
     * @return the resourceTarget
     */
    public String getResourceTarget() {
        return resourceTarget;
    }

    /**
     * @param resourceTarget
     *            the resourceTarget to set
     */
    public void setResourceTarget(String resourceTarget) {
        this.resourceTarget = resourceTarget;
    }

    /**
     * @return the filter
     */
    public String getFilter() {
        return filter;
    }

    /**
     * @param filter
     *            the filter to set
     */
    public void setFilter(String filter) {
        this.filter = filter;
    }

    /**
     * @return the isGroupedResource
     */
    public Boolean getIsGroupedResource() {
        return isGroupedResource;
    }

    /**
     * @param isGroupedResource
     *            the isGroupedResource to set
     */
    public void setIsGroupedResource(Boolean isGroupedResource) {
        this.isGroupedResource = isGroupedResource;
    }

    @Override
    public String toString() {
        // isGroupedResource is printed in quotes though it is a Boolean, so a null value shows as
        // 'null'.
        return "ResourceContext{" +
                "key='" + key + '\'' +
                ", nameKey=" + nameKey +
                ", resourceKind='" + resourceKind + '\'' +
                ", adapterKind='" + adapterKind + '\'' +
                ", resourceTarget='" + resourceTarget + '\'' +
                ", filter='" + filter + '\'' +
                ", isGroupedResource='" + isGroupedResource + '\'' +
                '}';
    }

    @Override
    public boolean equals(Object obj) {
        // Also returns false for null, before the identity check is reached.
        if (!(obj instanceof ResourceContext)) {
            return false;
        }
        if (this == obj) {
            return true;
        }
        ResourceContext rhs = (ResourceContext)obj;
        // Only the key decides equality, and all other fields are ignored. EqualsBuilder treats
        // two null keys as equal, so contexts with no key all equal one another.
        return new EqualsBuilder().append(key, rhs.key).isEquals();
    }

    @Override
    public int hashCode() {
        // Hashes the key alone, matching equals. HashCodeBuilder requires both seeds to be odd and
        // nonzero, which 179 and 271 are. A null key still yields a fixed hash.
        return new HashCodeBuilder(179, 271).append(key).toHashCode();
    }

}
