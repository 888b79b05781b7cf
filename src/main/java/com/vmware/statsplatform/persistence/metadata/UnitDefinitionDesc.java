package com.vmware.statsplatform.persistence.metadata;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.io.Serializable;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * One unit of a unit type: its key, label name key, the factor that converts a value in this unit
 * to the type's base unit, and its position among the type's units.
 */
@XStreamAlias("UnitDescribe")
public class UnitDefinitionDesc implements Serializable {

	private static final long serialVersionUID = 5103617926584419083L;

	@XStreamAlias("Key")
	private String key;

	@XStreamAlias("NameKey")
	private Integer nameKey;

	@XStreamAlias("ConversionFactor")
	private Double conversionFactor;

	@XStreamAlias("Order")
	private Integer order;

	public void setKey(String key) {
		this.key = key;
	}

	public Integer getNameKey() {
		return nameKey;
	}

	public void setNameKey(Integer nameKey) {
		this.nameKey = nameKey;
	}

	public void setConversionFactor(Double conversionFactor) {
		this.conversionFactor = conversionFactor;
	}

	public void setOrder(Integer order) {
		this.order = order;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		if (!(obj instanceof UnitDefinitionDesc)) {
			return false;
		}
		UnitDefinitionDesc rhs = (UnitDefinitionDesc) obj;
		return new EqualsBuilder().append(key, rhs.key).append(nameKey, rhs.nameKey)
				.append(conversionFactor, rhs.conversionFactor).append(order, rhs.order).isEquals();
	}

	@Override
	public int hashCode() {
		return new HashCodeBuilder().append(key).append(nameKey).append(conversionFactor).append(order)
				.toHashCode();
	}
}
