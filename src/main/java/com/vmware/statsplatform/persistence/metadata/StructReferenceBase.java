/*
 * Describes one referenced field of a structure as a set of nullable values that XStream reads and
 * writes under the element names given by each alias. The list, map and set variants extend it
 * with their own fields. Equality and hashing cover nine of the ten fields and leave out
 * volatileInstance, which only toString shows.
 */
package com.vmware.statsplatform.persistence.metadata;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.io.Serializable;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

public class StructReferenceBase implements Serializable {
	private static final long serialVersionUID = 696765756405815739L;

	@XStreamAlias("Key")
	private String key;
	
	@XStreamAlias("NameKey")
	private Integer nameKey;
	
	@XStreamAlias("Datatype")
	private String datatype;
	
	/**
	 * The flags use Boolean rather than boolean, so each stays null until set, and equals treats
	 * two nulls as a match.
	 */
	@XStreamAlias("IsRequired")
	private Boolean isRequired;
	
	@XStreamAlias("IsDeprecated")
	private Boolean isDeprecated;
	
	@XStreamAlias("IsVolatile")
	private Boolean isVolatile;
	
	@XStreamAlias("IsCaseSensitive")
	private Boolean isCaseSensitive;
	
	@XStreamAlias("IsLink")
	private Boolean isLink;
	
	@XStreamAlias("IsLinkable")
	private Boolean isLinkable;

	/**
	 * volatileInstance is left out of equals and hashCode, so two references that differ only here
	 * compare equal and hash alike.
	 */
	@XStreamAlias("VolatileInstance")
	private String volatileInstance;
	
	public String getKey() {
		return key;
	}

	public void setKey(final String key) {
		this.key = key;
	}

	public Integer getNameKey() {
		return nameKey;
	}

	public void setNameKey(final Integer nameKey) {
		this.nameKey = nameKey;
	}

	public String getDatatype() {
		return datatype;
	}

	public void setDatatype(final String datatype) {
		this.datatype = datatype;
	}

	public Boolean getIsRequired() {
		return isRequired;
	}

	public void setIsRequired(final Boolean isRequired) {
		this.isRequired = isRequired;
	}

	public Boolean getIsDeprecated() {
		return isDeprecated;
	}

	public void setIsDeprecated(final Boolean isDeprecated) {
		this.isDeprecated = isDeprecated;
	}

	public Boolean getIsVolatile() {
		return isVolatile;
	}

	public void setIsVolatile(final Boolean isVolatile) {
		this.isVolatile = isVolatile;
	}

	public Boolean getIsCaseSensitive() {
		return isCaseSensitive;
	}

	public void setIsCaseSensitive(final Boolean isCaseSensitive) {
		this.isCaseSensitive = isCaseSensitive;
	}

	public Boolean getIsLink() {
		return isLink;
	}

	
	@SuppressWarnings("UnusedDeclaration")
	public void setIsLink(final Boolean isLink) {
		this.isLink = isLink;
	}

	public Boolean getIsLinkable() {
		return isLinkable;
	}

	@SuppressWarnings("UnusedDeclaration")
	public void setIsLinkable(final Boolean isLinkable) {
		this.isLinkable = isLinkable;
	}

	public String getVolatileInstance() {
		return volatileInstance;
	}

	@SuppressWarnings("UnusedDeclaration")
	public void setVolatileInstance(final String volatileInstance) {
		this.volatileInstance = volatileInstance;
	}

	@Override
	public boolean equals(final Object obj) {
		// getClass rather than instanceof limits equality to the exact same class, so a base
		// instance never equals a list, map or set variant even when the fields match; null
		// returns false here.
		if (null == obj || getClass() != obj.getClass()) {
			return false;
		}
		if (this == obj) {
			return true;
		}
		final StructReferenceBase rhs = (StructReferenceBase) obj;
		// EqualsBuilder compares each pair null-safely over the same fields that hashCode uses, so
		// equal objects get equal hashes.
		return new EqualsBuilder().append(key, rhs.key)
								  .append(nameKey, rhs.nameKey)
								  .append(datatype, rhs.datatype)
								  .append(isRequired, rhs.isRequired)
								  .append(isDeprecated, rhs.isDeprecated)
								  .append(isVolatile, rhs.isVolatile)
								  .append(isCaseSensitive, rhs.isCaseSensitive)
								  .append(isLink, rhs.isLink)
								  .append(isLinkable, rhs.isLinkable)
								  .isEquals();
	}

	@Override
	public int hashCode() {
		// HashCodeBuilder needs an odd, non-zero start value and multiplier and throws
		// IllegalArgumentException otherwise, so keep both odd if they change. Any field added
		// here must also go into equals.
		return new HashCodeBuilder(527, 537).append(key)
											.append(nameKey)
											.append(datatype)
											.append(isRequired)
											.append(isDeprecated)
											.append(isVolatile)
											.append(isCaseSensitive)
											.append(isLink)
											.append(isLinkable)
											.toHashCode();
	}
	
	@Override
	public String toString() {
		final StringBuilder stringBuilder = new StringBuilder();
		// Null fields print as the text null, and the closing bracket follows the last value with
		// no space, e.g. "... volatileInstance=null]".
		stringBuilder.append("StructReferenceBase").append(" [ ");
		stringBuilder.append("key=").append(key);
		stringBuilder.append(" nameKey=").append(nameKey);
		stringBuilder.append(" datatype=").append(datatype);
		stringBuilder.append(" isRequired=").append(isRequired);
		stringBuilder.append(" isDeprecated=").append(isDeprecated);
		stringBuilder.append(" isVolatile=").append(isVolatile);
		stringBuilder.append(" isCaseSensitive=").append(isCaseSensitive);
		stringBuilder.append(" isLink=").append(isLink);
		stringBuilder.append(" isLinkable=").append(isLinkable);
		stringBuilder.append(" volatileInstance=").append(volatileInstance);
		stringBuilder.append("]");
		return stringBuilder.toString();
	}
}
