package com.vmware.statsplatform.persistence.resource;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

import java.io.Serializable;

/**
 * One named property value of a resource, with the kind of value it holds. It is stored as a
 * ResourceProperty element whose PropertyType, PropertyName and PropertyValue are attributes.
 */
@XStreamAlias("ResourceProperty")
public class ResourceProperty implements Serializable {
	private static final long serialVersionUID = 4301896502741786214L;

	@XStreamAsAttribute
	@XStreamAlias("PropertyType")
	ResourcePropertyType propertyType;

	@XStreamAsAttribute
	@XStreamAlias("PropertyName")
	String propertyName;

	@XStreamAsAttribute
	@XStreamAlias("PropertyValue")
	String propertyValue;

	/**
	 * Leaves every field null; the setters fill it in.
	 */
	public ResourceProperty() {
	}

	public ResourceProperty(ResourcePropertyType propertyType, String propertyName, String propertyValue) {
		this.propertyType = propertyType;
		this.propertyName = propertyName;
		this.propertyValue = propertyValue;
	}

	public ResourcePropertyType getPropertyType() {
		return propertyType;
	}

	public void setPropertyType(ResourcePropertyType propertyType) {
		this.propertyType = propertyType;
	}

	public String getPropertyName() {
		return propertyName;
	}

	public void setPropertyName(String propertyName) {
		this.propertyName = propertyName;
	}

	public String getPropertyValue() {
		return propertyValue;
	}

	public void setPropertyValue(String propertyValue) {
		this.propertyValue = propertyValue;
	}

	/**
	 * Type, name and value together make up the identity, so lists of properties compare equal
	 * when they hold the same values in the same order.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		ResourceProperty that = (ResourceProperty) o;

		if (propertyType != that.propertyType) return false;
		if (propertyName != null ? !propertyName.equals(that.propertyName) : that.propertyName != null) return false;
		return propertyValue != null ? propertyValue.equals(that.propertyValue) : that.propertyValue == null;
	}

	@Override
	public int hashCode() {
		int result = propertyType != null ? propertyType.hashCode() : 0;
		result = 31 * result + (propertyName != null ? propertyName.hashCode() : 0);
		result = 31 * result + (propertyValue != null ? propertyValue.hashCode() : 0);
		return result;
	}

	@Override
	public String toString() {
		return "ResourceProperty{" +
			"propertyType=" + propertyType +
			", propertyName='" + propertyName + '\'' +
			", propertyValue='" + propertyValue + '\'' +
			'}';
	}
}
