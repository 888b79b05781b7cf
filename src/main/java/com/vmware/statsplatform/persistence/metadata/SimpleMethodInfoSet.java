/*
 * Describes a set-valued simple method value that adds a duplicate flag to the inherited data
 * type, enum values and metadata, and folds that flag into equality and hashing.
 */
package com.vmware.statsplatform.persistence.metadata;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.io.Serializable;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * {@docRoot}Describing a set-valued simple method info. Example format is
 * given below 
 </code>
 * <pre>
 *  "SimpleMethodInfoInstance": {
            "DataType": "INT",
            "IsDupAllowed": true,
            "EnumValue": [{
                "Key": "",
                "Label": "Opt 1"
            }],
            "Metadata": []
        }
* </code>
* 
*/
@XStreamAlias("SimpleMethodInfoSetDescribe")
public class SimpleMethodInfoSet extends SimpleMethodInfoBase implements Serializable
{

	private static final long serialVersionUID = -167974258980173989L;
	
    /**
     * Starts as false rather than null, so an object whose flag is never set or read in still
     * reports false; the setter can still store null.
     */
    @XStreamAlias("IsDupAllowed")    
    private Boolean isDupAllowed = false;

	/**
	 * @return the isDupAllowed
	 */
	public Boolean getIsDupAllowed() {
		return isDupAllowed;
	}
	
	/**
	 * @param isDupAllowed the isDupAllowed to set
	 */
	public void setIsDupAllowed(Boolean isDupAllowed) {
		this.isDupAllowed = isDupAllowed;
	}

	/**
	 * A null or any other type returns false; super.equals then demands the exact same runtime
	 * class and equal inherited fields before the flag is compared.
	 */
	@Override
	public boolean equals(final Object obj) {
		if (!(obj instanceof SimpleMethodInfoSet)) {
			return false;
		}
		if (this == obj) {
			return true;
		}
		final SimpleMethodInfoSet rhs = (SimpleMethodInfoSet) obj;
		return new EqualsBuilder().appendSuper(super.equals(obj)).append(this.isDupAllowed, rhs.isDupAllowed)
				.isEquals();
	}
	
	/**
	 * Adds the flag to the inherited hash, matching the fields equals checks, so equal objects
	 * hash alike.
	 */
	@Override
	public int hashCode() {
		return new HashCodeBuilder(191, 291).appendSuper(super.hashCode()).append(this.isDupAllowed).toHashCode();
	}
	
	@Override
	public String toString() {
		return "SimpleMethodInfoSet [isDupAllowed=" + isDupAllowed + ", getDataType()=" + getDataType()
				+ ", getEnumCollection()=" + getEnumCollection() + ", getMetadataCollection()="
				+ getMetadataCollection() + "]";
	}
}
