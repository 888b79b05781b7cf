/*
 * Holds the description of a struct kind: the name of its data type plus nine lists of member
 * descriptions, covering base references, configuration properties in three forms, resource
 * references and struct references in four forms. XStream annotations map each field to an element
 * name, and every list is implicit, so its items appear as repeated elements named after the item,
 * with no wrapping element around them. The class has no logic beyond accessors; equals, hashCode
 * and toString all walk the same ten fields in the same order, so any new field must be added to
 * all three.
 */
package com.vmware.statsplatform.persistence.metadata;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.io.Serializable;
import java.util.List;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * {@docRoot}Describing Struct Kind. Example format is given below </code>
 * 
 * <pre>
"StructKind" : {
    "datatype" : "Credentials",
    "baseReferenceCollection" : [],
    "resourceReferenceCollection" : [],
    "structReferenceCollection" : [],
    "configurationPropertyCollection" : [{
            "Key" : "Username",
            "Label" : "Username",
            "IsRequired" : false,
            "IsEnviroment" : false,
            "DisplayOrder" : 801915,
            "ConfigParameterName" : "username"
        }, {
        "Key" : "Hostname",
        "Label" : "Vcenter Hostname",
        "IsRequired" : true,
        "IsEnviroment" : false,
        "DisplayOrder" : 801913,
        "ConfigParameterName" : "url"
    },

    {
        "Key" : "Password",
        "Label" : "Password",
        "IsRequired" : true,
        "IsEnviroment" : false,
        "DisplayOrder" : 801916,
        "ConfigParameterName" : "password"
    }, {
     "Key" : "Port",
     "Label" : "Port Number",
     "IsRequired" : true,
     "IsEnviroment" : false,
     "DisplayOrder" : 801914,
     "ConfigParameterName" : "port"
   }],
    "configurationPropertyListCollection" : [],
    "configurationPropertySetCollection" : [],
    "structReferenceListCollection" : [],
    "structReferenceSetCollection" : [],
    "structReferenceMapCollection" : []
    } 
 * 
 * </code>
 * 
 */
@XStreamAlias("StructKindDescribe")
public class StructKind implements Serializable 
{

	private static final long serialVersionUID = 932835724368362288L;

	/**
	 * Name of the struct's data type, written under the element name Datatype; it is the only
	 * field that is not a list.
	 */
	@XStreamAlias("Datatype")
	private String datatype;

	/**
	 * Each base reference is written as its own BaseReferenceDescribe element directly inside the
	 * struct element.
	 */
	@XStreamImplicit(itemFieldName="BaseReferenceDescribe")        
	private List<BaseReference> baseReferenceCollection;
	
	/**
	 * ConfigurationProperty items, one ConfigurationPropertyDescribe element each; the three
	 * property lists differ only in item type and element name.
	 */
	@XStreamImplicit(itemFieldName="ConfigurationPropertyDescribe")        
	private List<ConfigurationProperty> configurationPropertyCollection;
	
	/**
	 * ConfigurationPropertyList items, each written as a ConfigurationPropertyListDescribe
	 * element.
	 */
	@XStreamImplicit(itemFieldName="ConfigurationPropertyListDescribe")        
	private List<ConfigurationPropertyList> configurationPropertyListCollection;
	
	/**
	 * ConfigurationPropertySet items, each written as a ConfigurationPropertySetDescribe element.
	 */
	@XStreamImplicit(itemFieldName="ConfigurationPropertySetDescribe")        
	private List<ConfigurationPropertySet> configurationPropertySetCollection;
	
	/**
	 * Resource references, each one a ResourceReferenceDescribe element.
	 */
	@XStreamImplicit(itemFieldName="ResourceReferenceDescribe")        
	private List<ResourceReference> resourceReferenceCollection;
	
	/**
	 * First of four struct reference lists that share one pattern and differ only in item type and
	 * element name.
	 */
	@XStreamImplicit(itemFieldName="StructReferenceDescribe")        
	private List<StructReference> structReferenceCollection;
	
	/**
	 * StructReferenceList items, one StructReferenceListDescribe element each.
	 */
	@XStreamImplicit(itemFieldName="StructReferenceListDescribe")        
	private List<StructReferenceList> structReferenceListCollection;
	
	/**
	 * StructReferenceSet items, one StructReferenceSetDescribe element each.
	 */
	@XStreamImplicit(itemFieldName="StructReferenceSetDescribe")        
	private List<StructReferenceSet> structReferenceSetCollection;
	
	/**
	 * StructReferenceMap items kept in a List, so their order is preserved and takes part in
	 * equals.
	 */
	@XStreamImplicit(itemFieldName="StructReferenceMapDescribe")        
	private List<StructReferenceMap> structReferenceMapCollection;

	/**
	 * @return the datatype
	 */
	public String getDatatype() {
		return datatype;
	}

	/**
	 * @param datatype
	 *            the datatype to set
	 */
	public void setDatatype(final String datatype) {
		// Stores the name as given, with no check that it is non-null or non-empty.
		this.datatype = datatype;
	}

	/**
	 * @return the baseReferenceCollection
	 */
	public List<BaseReference> getBaseReferenceCollection() {
		// Returns the stored list itself, not a copy, so changes a caller makes to it alter this
		// object's equals and hashCode; every list getter here behaves the same.
		return baseReferenceCollection;
	}

	/**
	 * @param baseReferenceCollection
	 *            the baseReferenceCollection to set
	 */
	public void setBaseReferenceCollection(final List<BaseReference> baseReferenceCollection) {
		// Keeps the caller's list by reference, so later changes to it show through here; null is
		// accepted and stays null.
		this.baseReferenceCollection = baseReferenceCollection;
	}

	/**
	 * @return the configurationPropertyCollection
	 */
	public List<ConfigurationProperty> getConfigurationPropertyCollection() {
		return configurationPropertyCollection;
	}

	/**
	 * @param configurationPropertyCollection
	 *            the configurationPropertyCollection to set
	 */
	public void setConfigurationPropertyCollection(
			final List<ConfigurationProperty> configurationPropertyCollection) {
		this.configurationPropertyCollection = configurationPropertyCollection;
	}

	/**
	 * @return the configurationPropertyListCollection
	 */
	public List<ConfigurationPropertyList> getConfigurationPropertyListCollection() {
		return configurationPropertyListCollection;
	}

	/**
	 * @param configurationPropertyListCollection
	 *            the configurationPropertyListCollection to set
	 */
	public void setConfigurationPropertyListCollection(
			final List<ConfigurationPropertyList> configurationPropertyListCollection) {
		this.configurationPropertyListCollection = configurationPropertyListCollection;
	}

	/**
	 * @return the configurationPropertySetCollection
	 */
	public List<ConfigurationPropertySet> getConfigurationPropertySetCollection() {
		return configurationPropertySetCollection;
	}

	/**
	 * @param configurationPropertySetCollection
	 *            the configurationPropertySetCollection to set
	 */
	public void setConfigurationPropertySetCollection(
			final List<ConfigurationPropertySet> configurationPropertySetCollection) {
		this.configurationPropertySetCollection = configurationPropertySetCollection;
	}

	/**
	 * @return the resourceReferenceCollection
	 */
	public List<ResourceReference> getResourceReferenceCollection() {
		return resourceReferenceCollection;
	}

	/**
	 * @param resourceReferenceCollection
	 *            the resourceReferenceCollection to set
	 */
	public void setResourceReferenceCollection(
			final List<ResourceReference> resourceReferenceCollection) {
		this.resourceReferenceCollection = resourceReferenceCollection;
	}

	/**
	 * @return the structReferenceCollection
	 */
	public List<StructReference> getStructReferenceCollection() {
		return structReferenceCollection;
	}

	/**
	 * @param structReferenceCollection
	 *            the structReferenceCollection to set
	 */
	public void setStructReferenceCollection(
			final List<StructReference> structReferenceCollection) {
		// Like every other setter here, replaces the whole list rather than merging into the one
		// held before.
		this.structReferenceCollection = structReferenceCollection;
	}

	/**
	 * @return the structReferenceListCollection
	 */
	public List<StructReferenceList> getStructReferenceListCollection() {
		return structReferenceListCollection;
	}

	/**
	 * @param structReferenceListCollection
	 *            the structReferenceListCollection to set
	 */
	public void setStructReferenceListCollection(
			final List<StructReferenceList> structReferenceListCollection) {
		this.structReferenceListCollection = structReferenceListCollection;
	}

	/**
	 * @return the structReferenceSetCollection
	 */
	public List<StructReferenceSet> getStructReferenceSetCollection() {
		return structReferenceSetCollection;
	}

	/**
	 * @param structReferenceSetCollection
	 *            the structReferenceSetCollection to set
	 */
	public void setStructReferenceSetCollection(
			final List<StructReferenceSet> structReferenceSetCollection) {
		this.structReferenceSetCollection = structReferenceSetCollection;
	}

	/**
	 * @return the structReferenceMapCollection
	 */
	public List<StructReferenceMap> getStructReferenceMapCollection() {
		return structReferenceMapCollection;
	}

	/**
	 * @param structReferenceMapCollection
	 *            the structReferenceMapCollection to set
	 */
	public void setStructReferenceMapCollection(
			final List<StructReferenceMap> structReferenceMapCollection) {
		this.structReferenceMapCollection = structReferenceMapCollection;
	}
	
    @Override
    public boolean equals(Object obj) {
        // A null or an object of any other runtime class, including a subclass, is never equal.
        if ((obj == null) || (getClass()!=obj.getClass()))
            return false;
        // The same instance skips the field-by-field comparison.
        if (obj == this)
        {
            return true;
        }

        StructKind rhs=(StructKind) obj;        
        // Compares datatype and then each list with its own equals, so lists match only with equal
        // elements in the same order; two null lists count as equal, while a null list and an
        // empty list do not.
        return new EqualsBuilder()
        	.append(this.datatype, rhs.datatype)
        	.append(this.baseReferenceCollection, rhs.baseReferenceCollection)
        	.append(this.configurationPropertyCollection, rhs.configurationPropertyCollection)
        	.append(this.configurationPropertyListCollection, rhs.configurationPropertyListCollection)
        	.append(this.configurationPropertySetCollection, rhs.configurationPropertySetCollection)
        	.append(this.resourceReferenceCollection, rhs.resourceReferenceCollection)
        	.append(this.structReferenceCollection, rhs.structReferenceCollection)
        	.append(this.structReferenceListCollection, rhs.structReferenceListCollection)
        	.append(this.structReferenceSetCollection, rhs.structReferenceSetCollection)
        	.append(this.structReferenceMapCollection, rhs.structReferenceMapCollection)
        	.isEquals();
    }
    
	@Override
	public int hashCode() {
		// Feeds the same ten fields that equals compares into the builder, so equal objects always
		// hash alike; list hashes also depend on element order.
		return new HashCodeBuilder(675, 209).append(this.datatype)
			.append(this.baseReferenceCollection)
			.append(this.configurationPropertyCollection)
			.append(this.configurationPropertyListCollection)
			.append(this.configurationPropertySetCollection)
			.append(this.resourceReferenceCollection)
			.append(this.structReferenceCollection)
			.append(this.structReferenceListCollection)
			.append(this.structReferenceSetCollection)
			.append(this.structReferenceMapCollection)
			.toHashCode();
	}
	
	@Override
	public String toString() {
		// Concatenates every field with its label; null fields print as null and lists print
		// through their own toString.
		return "StructKind [ datatype=" + datatype + " baseReferenceCollection=" + baseReferenceCollection
				+ " configurationPropertyCollection=" + configurationPropertyCollection
				+ " configurationPropertyListCollection=" + configurationPropertyListCollection
				+ " configurationPropertySetCollection=" + configurationPropertySetCollection
				+ " resourceReferenceCollection=" + resourceReferenceCollection + " structReferenceCollection="
				+ structReferenceCollection + " structReferenceListCollection=" + structReferenceListCollection
				+ " structReferenceSetCollection=" + structReferenceSetCollection + " structReferenceMapCollection="
				+ structReferenceMapCollection+"]";
	}
}
