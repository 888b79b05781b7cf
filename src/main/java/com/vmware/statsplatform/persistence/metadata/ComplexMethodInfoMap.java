/*
 * Map form of ComplexMethodInfoBase that adds a duplicate flag and a collection key name, both
 * read and written through XStream aliases. equals first runs the inherited check on dataType and
 * metadataCollection, then compares the two extra fields. hashCode folds in the same four values.
 */
package com.vmware.statsplatform.persistence.metadata;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.io.Serializable;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

 @XStreamAlias("ComplexMethodInfoMapDescribe")
public class ComplexMethodInfoMap extends ComplexMethodInfoBase implements Serializable {

	private static final long serialVersionUID = 1756100102524756109L;
	
	@XStreamAlias("IsDupAllowed")
	private Boolean isDupAllowed = false;
	@XStreamAlias("CollectionKey")
	private String collectionKey;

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
	 * @return the collectionKey
	 */
	public String getCollectionKey() {
		return collectionKey;
	}

	/**
	 * @param collectionKey the collectionKey to set
	 */
	public void setCollectionKey(String collectionKey) {
		this.collectionKey = collectionKey;
	}

	@Override
	public boolean equals(Object obj) {
		// This test uses instanceof, but super.equals compares getClass, so a subclass instance
		// still never matches.
		if (!(obj instanceof ComplexMethodInfoMap)) {
			return false;
		}
		if (this == obj) {
			return true;
		}

		ComplexMethodInfoMap rhs = (ComplexMethodInfoMap) obj;

		return new EqualsBuilder().appendSuper(super.equals(obj))
				.append(this.isDupAllowed, rhs.isDupAllowed).append(
						this.collectionKey, rhs.collectionKey).isEquals();
	}

	@Override
	public int hashCode() {
		// Boolean hashes are fixed: false contributes 1237 and true contributes 1231 to the
		// running total.
		return new HashCodeBuilder(139, 239).appendSuper(super.hashCode())
				.append(this.isDupAllowed).append(this.collectionKey)
				.toHashCode();
	}

	@Override
	public String toString() {
		return "ComplexMethodInfoMap [isDupAllowed=" + isDupAllowed
				+ ", collectionKey=" + collectionKey + ", getDataType()="
				+ getDataType() + ", getMetadataCollection()="
				+ getMetadataCollection() + "]";
	}
}
