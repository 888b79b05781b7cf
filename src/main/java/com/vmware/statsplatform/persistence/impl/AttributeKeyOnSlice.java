package com.vmware.statsplatform.persistence.impl;

import java.io.Serializable;

/**
 * Simple class that wraps a key and its (slice) id. It implements hashCode and equals.
 * This is used as a key Map or as Cache keys etc.
 * 
 */
public class AttributeKeyOnSlice implements Serializable {
	 private static final long serialVersionUID = 1432542365234L;
	private final String sliceId;
	private final String attributeKey;

	/**
	 * Constructor sets the value; the attribute key is stored in lower case.
	 * 
	 * @param instanceId
	 * @param metricKey
	 */
	public AttributeKeyOnSlice(String instanceId, String metricKey) {
		this.sliceId = instanceId;
		// The attribute key is lowercased so keys that differ only in case compare equal; the
		// slice id keeps its case.
		this.attributeKey = (metricKey != null) ? metricKey.toLowerCase() : null;
	}

	/**
	 * @return the sliceId
	 */
	public String getSliceId() {
		return sliceId;
	}

	/**
	 * @return the attributeKey
	 */
	public String getAttributeKey() {
		return attributeKey;
	}

	/**
	 * hashCode and equals both use sliceId and attributeKey, with null as a valid value. Change
	 * them together, or map and cache lookups will miss.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((sliceId == null) ? 0 : sliceId.hashCode());
		result = prime * result
				+ ((attributeKey == null) ? 0 : attributeKey.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Exact class match, so an instance of a subclass never equals an instance of this class.
		if (getClass() != obj.getClass())
			return false;
		AttributeKeyOnSlice other = (AttributeKeyOnSlice) obj;
		if (sliceId == null) {
			if (other.sliceId != null)
				return false;
		} else if (!sliceId.equals(other.sliceId))
			return false;
		if (attributeKey == null) {
			if (other.attributeKey != null)
				return false;
		} else if (!attributeKey.equals(other.attributeKey))
			return false;
		return true;
	}

	
}
