/*
 * Describes a simple method value that adds a key flag to the data type, enum values and metadata
 * it inherits, and extends equality and hashing to cover that flag.
 */
package com.vmware.statsplatform.persistence.metadata;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.io.Serializable;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * {@docRoot}Describing a simple method info. Example format is
 * given below 
 </code>
 * <pre>
 *              {
          "DataType": "INT",
          "IsKey": true,
          "EnumValue": {},
          "Metadata": {}
        }
* </code>
* 
*/
@XStreamAlias("SimpleMethodInfoDescribe")
public class SimpleMethodInfo extends SimpleMethodInfoBase implements Serializable
{

	private static final long serialVersionUID = 1494212338285118776L;
	
    /**
     * Null until set or read in; serialized under the element name IsKey.
     */
    @XStreamAlias("IsKey")    
    private Boolean isKey;


	/**
	 * @return the isKey
	 */
	public Boolean getIsKey() {
		return isKey;
	}
	
	/**
	 * @param isKey the isKey to set
	 */
	public void setIsKey(Boolean isKey) {
		this.isKey = isKey;
	}

	/**
	 * A null fails the instanceof test and returns false; super.equals also requires the exact
	 * same runtime class, so an instance of a subclass never equals a SimpleMethodInfo.
	 */
	@Override
	public boolean equals(final Object obj) {
		if (!(obj instanceof SimpleMethodInfo)) {
			return false;
		}
		if (this == obj) {
			return true;
		}
		final SimpleMethodInfo rhs = (SimpleMethodInfo) obj;
		return new EqualsBuilder()
		.appendSuper(super.equals(obj))
		.append(this.isKey, rhs.isKey)
		.isEquals();
	}
	
	/**
	 * Starts from the inherited hash and adds isKey, the same fields equals compares, so equal
	 * objects hash alike.
	 */
	@Override
	public int hashCode() {
		return new HashCodeBuilder(173, 273).appendSuper(super.hashCode()).append(this.isKey).toHashCode();
	}
	
	@Override
	public String toString() {
		return "SimpleMethodInfo [isKey=" + isKey + ", getDataType()=" + getDataType() + ", getEnumCollection()="
				+ getEnumCollection() + ", getMetadataCollection()=" + getMetadataCollection() + "]";
	}
}
