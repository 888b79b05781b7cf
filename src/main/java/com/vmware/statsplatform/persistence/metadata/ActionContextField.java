/*
 * Maps one field of an action context to and from XML through XStream aliases; XStream fills the
 * fields, and setters are the only accessors shown. equals and hashCode both cover all eight
 * fields, so two fields read from identical XML compare equal.
 */
package com.vmware.statsplatform.persistence.metadata;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.io.Serializable;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * One input field of an action context, as laid out in the action dialog.
 */
@XStreamAlias("ActionContextFieldDescribe")
public class ActionContextField implements Serializable {

	/**
	 * Fixed so Java-serialized copies stay readable while the field layout is unchanged.
	 */
	private static final long serialVersionUID = 6148302751955519121L;

	/**
	 * Each alias names the XML element that XStream reads into the field and writes from it.
	 */
	@XStreamAlias("Key")
	private String key;

	@XStreamAlias("NameKey")
	private Integer nameKey;

	@XStreamAlias("Component")
	private String component;

	@XStreamAlias("Input")
	private Boolean input;

	@XStreamAlias("DisplayOrder")
	private Integer displayOrder;

	@XStreamAlias("Parameter")
	private String parameter;

	@XStreamAlias("Hidden")
	private Boolean hidden;

	@XStreamAlias("Value")
	private String value;

	public void setKey(String key) {
		this.key = key;
	}

	public void setNameKey(Integer nameKey) {
		this.nameKey = nameKey;
	}

	public void setComponent(String component) {
		this.component = component;
	}

	public void setInput(Boolean input) {
		this.input = input;
	}

	public void setDisplayOrder(Integer displayOrder) {
		this.displayOrder = displayOrder;
	}

	public void setParameter(String parameter) {
		this.parameter = parameter;
	}

	public void setHidden(Boolean hidden) {
		this.hidden = hidden;
	}

	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		// instanceof lets a subclass compare equal to this class; it also returns false for null.
		if (!(obj instanceof ActionContextField)) {
			return false;
		}
		ActionContextField rhs = (ActionContextField) obj;
		// EqualsBuilder compares each pair null-safely, so fields that are unset on both sides
		// count as equal.
		return new EqualsBuilder().append(key, rhs.key).append(nameKey, rhs.nameKey)
				.append(component, rhs.component).append(input, rhs.input)
				.append(displayOrder, rhs.displayOrder).append(parameter, rhs.parameter)
				.append(hidden, rhs.hidden).append(value, rhs.value).isEquals();
	}

	@Override
	public int hashCode() {
		// Appends the fields in the same order equals compares them; a field added to one method
		// must be added to the other.
		return new HashCodeBuilder().append(key).append(nameKey).append(component).append(input)
				.append(displayOrder).append(parameter).append(hidden).append(value).toHashCode();
	}
}
