/*
 * Extends the base reference with a nullable duplicate flag, which equals, hashCode and toString
 * take in after the base fields.
 */
package com.vmware.statsplatform.persistence.metadata;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.io.Serializable;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

@XStreamAlias("StructReferenceSetDescribe")
public class StructReferenceSet extends StructReferenceBase implements Serializable {
	private static final long serialVersionUID = 504216431013507903L;
	
	@XStreamAlias("IsDupAllowed")
	private Boolean isDupAllowed;

	public Boolean getIsDupAllowed() {
		return isDupAllowed;
	}

	public void setIsDupAllowed(final Boolean isDupAllowed) {
		this.isDupAllowed = isDupAllowed;
	}
	
	@Override
	public boolean equals(final Object obj) {
		if (null == obj || getClass() != obj.getClass()) {
			return false;
		}
		if (this == obj) {
			return true;
		}
		final StructReferenceSet rhs = (StructReferenceSet) obj;
		// The result is true only if super.equals holds for the base fields and isDupAllowed
		// matches, with two nulls counting as a match.
		return new EqualsBuilder().appendSuper(super.equals(obj)).append(isDupAllowed, rhs.isDupAllowed).isEquals();
	}
	
	@Override
	public int hashCode() {
		// Wraps the base hash and the flag with its own odd seeds, as HashCodeBuilder requires.
		return new HashCodeBuilder(421, 215).appendSuper(super.hashCode()).append(isDupAllowed).toHashCode();
	}
	
	@Override
	public String toString() {
		final StringBuilder stringBuilder = new StringBuilder();
		// Appends the set part after the base text, e.g. "... volatileInstance=null]
		// StructReferenceSet [ isDupAllowed=false]".
		stringBuilder.append(super.toString()).append(" StructReferenceSet").append(" [ ");
		stringBuilder.append("isDupAllowed=").append(isDupAllowed);
		stringBuilder.append("]");
		return stringBuilder.toString();
	}
	
	
}
