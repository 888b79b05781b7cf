/*
 * Set form of ComplexMethodInfoBase that adds only a duplicate flag, which defaults to false.
 * Equality and the hash cover the inherited dataType and metadataCollection plus that flag.
 */
package com.vmware.statsplatform.persistence.metadata;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.io.Serializable;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

 @XStreamAlias("ComplexMethodInfoSetDescribe")
public class ComplexMethodInfoSet extends ComplexMethodInfoBase implements Serializable {

	private static final long serialVersionUID = -6302373733064529592L;

	/**
	 * If null is passed to setIsDupAllowed, it is kept as null and does not equal false.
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

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof ComplexMethodInfoSet)) {
			return false;
		}
		if (this == obj) {
			return true;
		}

		ComplexMethodInfoSet rhs = (ComplexMethodInfoSet) obj;

		// When super.equals is false, EqualsBuilder skips the later append, so the flag is
		// compared only when the base fields match.
		return new EqualsBuilder().appendSuper(super.equals(obj)).append(
				this.isDupAllowed, rhs.isDupAllowed).isEquals();

	}

	@Override
	public int hashCode() {
		return new HashCodeBuilder(149, 249).appendSuper(super.hashCode())
				.append(this.isDupAllowed).toHashCode();
	}

	@Override
	public String toString() {
		return "ComplexMethodInfoSet [isDupAllowed=" + isDupAllowed
				+ ", getDataType()=" + getDataType() + ", getMetadataCollection()="
				+ getMetadataCollection() + "]";
	}

}
