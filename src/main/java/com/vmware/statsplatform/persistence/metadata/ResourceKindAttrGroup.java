package com.vmware.statsplatform.persistence.metadata;

import com.integrien.alive.common.util.CommonConstants;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * Represents a resource attribute group. It holds the child
 * groups and child attributes that are part of the group.
 * This object is defined in the xml by representing all the 
 * children.
 */
public class ResourceKindAttrGroup implements Serializable {
	
	private static final long serialVersionUID = -3450547817311012072L;

	@XStreamAlias("Key")
	private String key = null;
	
	@XStreamAlias("NameKey")
	private Integer nameKey = null;
	
	@XStreamAlias("IsInstanced")
	private Boolean instanced = false;
	
	@XStreamAlias("Validation")
	private String validation = null;
	
	@XStreamAlias("InstanceNameKey")
	private Integer instanceNameKey = null;
	
	@XStreamAlias("DataType")
	private CommonConstants.DataType instanceType = null;

	@XStreamAlias("IsInstanceResourceId")
	private Boolean isInstanceResourceId;
	
	/**
	 * Groups nest. The same element name is used for top-level groups in ResourceKind and for
	 * child groups here.
	 */
	@XStreamImplicit(itemFieldName = "ResourceGroupDescribe")
    private List<ResourceKindAttrGroup> childGroups;
	
	@XStreamImplicit(itemFieldName = "ResourceAttributeDescribe")
	private List<ResourceKindAttribute> childAttributes;

	public List<ResourceKindAttribute> getChildAttributes() {
		return childAttributes;
	}

	public void setChildAttributes(List<ResourceKindAttribute> childAttributes) {
		this.childAttributes = childAttributes;
	}
	
	public void addChildAttribute(ResourceKindAttribute childAttribute) {
		if (childAttribute != null) {
			if (this.childAttributes == null) {
				this.childAttributes = new ArrayList<ResourceKindAttribute>();
			}
			this.childAttributes.add(childAttribute);
		}
	}
	
	
	
	/**
	 * @return the childGroups
	 */
	public List<ResourceKindAttrGroup> getChildGroups() {
		return childGroups;
	}

	/**
	 * @param childGroups the childGroups to set
	 */
	public void setChildGroups(List<ResourceKindAttrGroup> childGroups) {
		this.childGroups = childGroups;
	}
	
	public void addChildGroup(ResourceKindAttrGroup childGroup) {
		if (childGroup != null) {
			// Created on first add. A null argument is ignored, and duplicates are appended.
			if (this.childGroups == null) {
				this.childGroups = new ArrayList<ResourceKindAttrGroup>();
			}
			this.childGroups.add(childGroup);
		}
	}

	/**
	 * @return the instanced
	 */
	public Boolean isInstanced() {
		return instanced;
	}

	/**
	 * @param instanced the instanced to set
	 */
	public void setInstanced(Boolean instanced) {
		this.instanced = instanced;
	}

	/**
	 * @return the key
	 */
	public String getKey() {
		return key;
	}

	/**
	 * @param key the key to set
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
	 * @param nameKey the nameKey to set
	 */
	public void setNameKey(Integer nameKey) {
		this.nameKey = nameKey;
	}
	
	
	/**
	 * @return the instanceNameKey
	 */
	public Integer getInstanceNameKey() {
		return instanceNameKey;
	}

	/**
	 * @param instanceNameKey the instanceNameKey to set
	 */
	public void setInstanceNameKey(Integer instanceNameKey) {
		this.instanceNameKey = instanceNameKey;
	}

	/**
	 * @return the instanceType
	 */
	public CommonConstants.DataType getInstanceType() {
		return instanceType;
	}

	/**
	 * @param instanceType the instanceType to set
	 */
	public void setInstanceType(CommonConstants.DataType instanceType) {
		this.instanceType = instanceType;
	}
	
	

	/**
	 * @return if isInstanceResourceId is not null and isInstanceResourceId is set to true, return true, else false
	 */
	public boolean isInstanceResourceId() {
		// A null flag counts as false, so a group is an instance resource id only when TRUE was
		// given.
		return (this.isInstanceResourceId!=null && (this.isInstanceResourceId==true));
	}

	
	/**
	 * @param isInstanceResourceId the isInstanceResourceId to set
	 */
	public void setInstanceResourceId(Boolean isInstanceResourceId) {
		this.isInstanceResourceId = isInstanceResourceId;
	}

	
	
	/**
	 * @return the validation
	 */
	public String getValidation() {
		return validation;
	}

	/**
	 * @param validation the validation to set
	 */
	public void setValidation(String validation) {
		this.validation = validation;
	}

	
	/* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    public boolean equals(Object obj) {
    	boolean result = (this == obj);
    	if (!result && obj instanceof ResourceKindAttrGroup) {
    		ResourceKindAttrGroup tmpRKAG = (ResourceKindAttrGroup)obj;
    		// Equality is by key alone, ignoring case. Groups with the same key but different
    		// children or validation compare equal, and a null key equals only the same object.
    		result = (this.key != null && this.key.equalsIgnoreCase(tmpRKAG.key));
    	}
    	return result;
    }
	
 	/* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    public int hashCode() {
		// Lower-cased to agree with the case-insensitive equals, so "Net" and "NET" hash alike. A
		// null key hashes to 0.
		return (key != null?key.toLowerCase().hashCode():0);
	}
    
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		return new ToStringBuilder(this).append("key", key).toString();
	}
	
	
}
