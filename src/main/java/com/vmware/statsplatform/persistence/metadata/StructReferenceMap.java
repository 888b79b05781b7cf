/*
 * Extends the base reference with a duplicate flag and a collection key, and adds both to equals,
 * hashCode and toString on top of the base fields.
 */
package com.vmware.statsplatform.persistence.metadata;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.io.Serializable;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

@XStreamAlias("StructReferenceMapDescribe")
public class StructReferenceMap extends StructReferenceBase implements Serializable {
	private static final long serialVersionUID = 950658232951891538L;
	
	/**
	 * Both extra fields are nullable and stay null until set.
	 */
	@XStreamAlias("IsDupAllowed")
	private Boolean isDupAllowed;
	
	@XStreamAlias("CollectionKey")
	private String collectionKey;

	public Boolean getIsDupAllowed() {
		return isDupAllowed;
	}

	public void setIsDupAllowed(final Boolean isDupAllowed) {
		this.isDupAllowed = isDupAllowed;
	}

	public String getCollectionKey() {
		return collectionKey;
	}

	public void setCollectionKey(final String collectionKey) {
		this.collectionKey = collectionKey;
	}
	
	@Override
	public boolean equals(final Object obj) {
		if (null == obj || getClass() != obj.getClass()) {
			return false;
		}
		if (this == obj) {
			return true;
		}
		final StructReferenceMap rhs = (StructReferenceMap) obj;
		// super.equals repeats the null and class checks and compares the base fields, and
		// appendSuper keeps the result false if that fails. The two map fields are then compared
		// null-safely.
		return new EqualsBuilder().appendSuper(super.equals(obj))
								  .append(isDupAllowed, rhs.isDupAllowed)
								  .append(collectionKey, rhs.collectionKey)
								  .isEquals();
	}
	
	@Override
	public int hashCode() {
		// The seeds stay odd, as HashCodeBuilder demands. Keep this field list the same as the one
		// in equals.
		return new HashCodeBuilder(199, 207)
										.appendSuper(super.hashCode())
										.append(isDupAllowed)
										.append(collectionKey)
										.toHashCode();
	}
	
	@Override
	public String toString() {
		final StringBuilder stringBuilder = new StringBuilder();
		// Output is the base text followed by the map part, e.g. "... volatileInstance=null]
		// StructReferenceMap [ isDupAllowed=true collectionKey=null]".
		stringBuilder.append(super.toString()).append(" StructReferenceMap").append(" [ ");
		stringBuilder.append("isDupAllowed=").append(isDupAllowed);
		stringBuilder.append(" collectionKey=").append(collectionKey);
		stringBuilder.append("]");
		return stringBuilder.toString();
	}
	
	
}
