/*
 * Pairs the name of a URI template variable with the expression that yields its value; both are
 * plain strings set through setters and written by XStream as Name and Expression.
 */
package com.vmware.statsplatform.persistence.metadata;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.io.Serializable;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * A named variable of a launch configuration's URI template and the expression that gives its
 * value.
 */
@XStreamAlias("UrlVariableDescribe")
public class UrlVariable implements Serializable {

	private static final long serialVersionUID = 7390258166021984733L;

	@XStreamAlias("Name")
	private String name;

	@XStreamAlias("Expression")
	private String expression;

	public void setName(String name) {
		this.name = name;
	}

	public void setExpression(String expression) {
		this.expression = expression;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		// The other descriptors here use instanceof, but this check needs the exact class, so an
		// instance of a subclass never equals a UrlVariable.
		if (obj == null || obj.getClass() != getClass()) {
			return false;
		}
		UrlVariable rhs = (UrlVariable) obj;
		return new EqualsBuilder().append(name, rhs.name).append(expression, rhs.expression).isEquals();
	}

	@Override
	public int hashCode() {
		return new HashCodeBuilder().append(name).append(expression).toHashCode();
	}
}
