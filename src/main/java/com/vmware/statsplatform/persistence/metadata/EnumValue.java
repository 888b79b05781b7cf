/*
 * Holds one allowed value of an enumerated property as a string plus a Boolean default flag, each
 * written by XStream under the alias on its field; equality and hash code cover the two fields
 * together.
 */
package com.vmware.statsplatform.persistence.metadata;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.io.Serializable;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * One allowed value of an enumerated property or method info, with a flag marking the default.
 */
@XStreamAlias("EnumValue")
public class EnumValue implements Serializable {

	private static final long serialVersionUID = -5322187605427815571L;

	@XStreamAlias("Value")
	private String value;

	@XStreamAlias("Default")
	private Boolean valueDefault;

	public void setValue(String value) {
		this.value = value;
	}

	public void setValueDefault(Boolean valueDefault) {
		this.valueDefault = valueDefault;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		if (!(obj instanceof EnumValue)) {
			return false;
		}
		EnumValue rhs = (EnumValue) obj;
		// Equal only when both the string and the default flag match, with null matching null, so
		// the same string marked default and not default counts as two values.
		return new EqualsBuilder().append(value, rhs.value).append(valueDefault, rhs.valueDefault).isEquals();
	}

	@Override
	public int hashCode() {
		return new HashCodeBuilder().append(value).append(valueDefault).toHashCode();
	}

	@Override
	public String toString() {
		return "EnumValue [value=" + value + ", valueDefault=" + valueDefault + "]";
	}
}
