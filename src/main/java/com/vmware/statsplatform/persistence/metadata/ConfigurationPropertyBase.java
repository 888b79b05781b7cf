/*
 * Describes one configuration property for XStream: its key, a numeric name key, data type, a set
 * of Boolean flags, optional enum values and a volatile-instance string. Plain getters and setters
 * give access without checks, so any field may be null. equals and hashCode compare the same ten
 * fields in the same order, and both leave out volatileInstance, which only toString shows.
 * ConfigurationProperty, ConfigurationPropertyList and ConfigurationPropertySet extend this class
 * and build on these methods.
 */
package com.vmware.statsplatform.persistence.metadata;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.io.Serializable;
import java.util.List;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

public class ConfigurationPropertyBase implements Serializable {
	private static final long serialVersionUID = 257849370038922354L;

	@XStreamAlias("Key")
    private String		key;			//base name of the attribute
	
	@XStreamAlias("NameKey")
    private Integer 	nameKey;		//Name of the Configuration Property
	
	@XStreamAlias("Datatype")
    private String 		datatype;		//Configuration Property data type

    @XStreamAlias("IsRequired")
    private Boolean 	isRequired;		//Is this Configuration Property required
    
    @XStreamAlias("IsDeprecated")
    private Boolean 	isDeprecated;	//Is this Configuration Property deprecated
    
    @XStreamAlias("IsVolatile")
    private Boolean 	isVolatile;		//Is this Configuration Property is volatile in nature
    
    @XStreamAlias("IsCaseSensitive")
    private Boolean 	isCaseSensitive;//Is the Configuration Property value case sensitive
    
    @XStreamAlias("IsLink")
    private Boolean		isLink; 		//Is this Configuration Property is user specified link
    
    @XStreamAlias("IsLinkable")
    private Boolean 	isLinkable; 	//Can the linked value be same as displayed value

	/**
	 * Implicit list: each EnumValue is written as its own EnumDescribe element inside the
	 * property, with no wrapper element.
	 */
	@XStreamImplicit(itemFieldName = "EnumDescribe")
	private List<EnumValue> enumCollection;
	
	/**
	 * Not part of equals or hashCode, so two properties that differ only here compare equal and
	 * hash alike.
	 */
	@XStreamAlias("VolatileInstance")
	private String volatileInstance; 	//Instance of Volatile property. Cleanup will happen as  "<XPath>:<XPath instance  matching with >"	

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public Integer getNameKey() {
		return nameKey;
	}

	public void setNameKey(Integer nameKey) {
		this.nameKey = nameKey;
	}

	public String getDatatype() {
		return datatype;
	}

	public void setDatatype(String datatype) {
		this.datatype = datatype;
	}

	public Boolean getIsRequired() {
		return isRequired;
	}

	public void setIsRequired(Boolean isRequired) {
		this.isRequired = isRequired;
	}

	public Boolean getIsDeprecated() {
		return isDeprecated;
	}

	public void setIsDeprecated(Boolean isDeprecated) {
		this.isDeprecated = isDeprecated;
	}

	public Boolean getIsVolatile() {
		return isVolatile;
	}

	public void setIsVolatile(Boolean isVolatile) {
		this.isVolatile = isVolatile;
	}

	public Boolean getIsCaseSensitive() {
		return isCaseSensitive;
	}

	public void setIsCaseSensitive(Boolean isCaseSensitive) {
		this.isCaseSensitive = isCaseSensitive;
	}

	public Boolean getIsLink() {
		return isLink;
	}

	public void setIsLink(Boolean isLink) {
		this.isLink = isLink;
	}

	public Boolean getIsLinkable() {
		return isLinkable;
	}

	public void setIsLinkable(Boolean isLinkable) {
		this.isLinkable = isLinkable;
	}

	public List<EnumValue> getEnumCollection() {
		return enumCollection;
	}

	public void setEnumCollection(List<EnumValue> enumCollection) {
		this.enumCollection = enumCollection;
	}

	public String getVolatileInstance() {
		return volatileInstance;
	}

	public void setVolatileInstance(String volatileInstance) {
		this.volatileInstance = volatileInstance;
	}

	@Override
	public boolean equals(Object obj) {
		// The class test runs before the identity test. Because it uses getClass, a subclass
		// object such as a ConfigurationPropertyList never equals a plain base object.
		if(obj == null || getClass() != obj.getClass()){
			return false;
		}
		if( this == obj) {
			return true;
		}
		
		ConfigurationPropertyBase rhs = (ConfigurationPropertyBase) obj;

		// Compares field by field with null-safe equals. enumCollection uses List.equals, so the
		// same values in a different order are not equal.
		return new EqualsBuilder()
			.append (this.key, rhs.key)
		 	.append (this.nameKey, rhs.nameKey)
		 	.append(this.datatype, rhs.datatype)
			.append(this.isRequired, rhs.isRequired)
			.append(this.isDeprecated, rhs.isDeprecated)
			.append(this.isVolatile, rhs.isVolatile)
			.append(this.isCaseSensitive, rhs.isCaseSensitive)
			.append(this.isLink, rhs.isLink)
			.append(this.isLinkable, rhs.isLinkable)
			.append(this.enumCollection, rhs.enumCollection)
			.isEquals();
	}
	
	@Override
	public int hashCode() {
		// Seeds 723 and 431 are odd, as HashCodeBuilder requires. Each append multiplies the
		// running total by 431 and adds the field hash, or adds nothing for null. So with every
		// field null the result is 723 multiplied by 431 ten times, wrapped to int.
		return new HashCodeBuilder(723, 431).append(this.key)
			.append (this.nameKey)
		 	.append(this.datatype)
			.append(this.isRequired)
			.append(this.isDeprecated)
			.append(this.isVolatile)
			.append(this.isCaseSensitive)
			.append(this.isLink)
			.append(this.isLinkable)
			.append(this.enumCollection)
			.toHashCode();
	}
	
	@Override
	public String toString(){
		// Prints all eleven fields, including volatileInstance, so two equal objects can still
		// print differently.
		return "ConfigurationPropertyBase [ key=" + this.key +
		" nameKey=" + this.nameKey + 
		" datatype=" + this.datatype +
		" isRequired=" + this.isRequired + 
		" isDeprecated=" + this.isDeprecated + 
		" isVolatile=" + this.isVolatile + 
		" isCaseSensitive=" + this.isCaseSensitive + 
		" isLink=" + this.isLink + 
		" isLinkable=" + this.isLinkable + 
		" enumCollection=" + this.enumCollection + 
		" volatileInstance=" + this.volatileInstance + "]";  
	}
}
