/*
 * XStream alias for the list form of ComplexMethodInfoBase. Equality is inherited and holds only
 * between ComplexMethodInfoList objects.
 */
package com.vmware.statsplatform.persistence.metadata;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.io.Serializable;

import org.apache.commons.lang.builder.HashCodeBuilder;

 @XStreamAlias("ComplexMethodInfoListDescribe")
public class ComplexMethodInfoList extends ComplexMethodInfoBase implements Serializable {

	private static final long serialVersionUID = -1130034427096879598L;
	
	@Override
    public int hashCode() {
        // Gives 137 * 237 + super.hashCode(), that is 32469 plus the inherited hash. Both seeds
        // stay odd, as HashCodeBuilder requires.
        return new HashCodeBuilder(137, 237).appendSuper(super.hashCode()).toHashCode();
    }

	@Override
	public String toString() {
		return "ComplexMethodInfoList [getDataType()=" + getDataType()
				+ ", getMetadataCollection()=" + getMetadataCollection() + "]";
	}
	
}
