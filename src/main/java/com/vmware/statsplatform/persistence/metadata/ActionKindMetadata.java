/*
 * Holds one key and value pair that XStream reads from and writes to XML under the aliases.
 * equals, hashCode and toString all use both fields, so pairs with the same key but different
 * values are distinct.
 */
package com.vmware.statsplatform.persistence.metadata;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.io.Serializable;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * One key and value pair of metadata attached to an action method or to a method info.
 */
@XStreamAlias("MetadataDescribe")
public class ActionKindMetadata implements Serializable {

	private static final long serialVersionUID = 3814560279158224413L;

	@XStreamAlias("Key")
	private String key;

	@XStreamAlias("Value")
	private String value;

	public void setKey(String key) {
		this.key = key;
	}

	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		if (!(obj instanceof ActionKindMetadata)) {
			return false;
		}
		ActionKindMetadata rhs = (ActionKindMetadata) obj;
		// Both fields must match, null-safely, so two pairs that are both null are equal.
		return new EqualsBuilder().append(key, rhs.key).append(value, rhs.value).isEquals();
	}

	@Override
	public int hashCode() {
		// Uses the same two fields as equals, so equal pairs hash alike.
		return new HashCodeBuilder().append(key).append(value).toHashCode();
	}

	@Override
	public String toString() {
		return "ActionKindMetadata [key=" + key + ", value=" + value + "]";
	}
}
