/*
 * XStream alias for the plain form of ComplexMethodInfoBase. It inherits equals, so it matches
 * only other ComplexMethodInfo objects whose dataType and metadataCollection are equal.
 */
package com.vmware.statsplatform.persistence.metadata;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.io.Serializable;

import org.apache.commons.lang.builder.HashCodeBuilder;

 @XStreamAlias("ComplexMethodInfoDescribe")
public class ComplexMethodInfo extends ComplexMethodInfoBase implements Serializable {

	private static final long serialVersionUID = 2081037784728700498L;
	
	
	@Override
    public int hashCode() {
        // Yields 127 * 227 + super.hashCode(), that is 28829 plus the inherited hash.
        return new HashCodeBuilder(127, 227).appendSuper(super.hashCode()).toHashCode();
    }
	
	@Override
	public String toString() {
		return "ComplexMethodInfo [getDataType()=" + getDataType()
				+ ", getMetadataCollection()=" + getMetadataCollection() + "]";
	}
}
