package com.vmware.statsplatform.persistence.metadata;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.io.Serializable;
import java.util.List;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * A unit type of an adapter kind (for example data size) with the units it offers.
 */
@XStreamAlias("UnitTypeDescribe")
public class UnitTypeDesc implements Serializable {

	private static final long serialVersionUID = -6270715938212473921L;

	@XStreamAlias("Key")
	private String key;

	@XStreamImplicit(itemFieldName = "UnitDescribe")
	private List<UnitDefinitionDesc> unitDefinitions;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public List<UnitDefinitionDesc> getUnitDefinitions() {
		return unitDefinitions;
	}

	public void setUnitDefinitions(List<UnitDefinitionDesc> unitDefinitions) {
		this.unitDefinitions = unitDefinitions;
	}

	/**
	 * Takes the units of the new definition of the same unit type; the key stays as it is, since
	 * keys are matched without regard to case.
	 */
	public void update(UnitTypeDesc newDefinition) {
		this.unitDefinitions = newDefinition.getUnitDefinitions();
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		if (!(obj instanceof UnitTypeDesc)) {
			return false;
		}
		UnitTypeDesc rhs = (UnitTypeDesc) obj;
		return new EqualsBuilder().append(key, rhs.key).append(unitDefinitions, rhs.unitDefinitions).isEquals();
	}

	@Override
	public int hashCode() {
		return new HashCodeBuilder().append(key).append(unitDefinitions).toHashCode();
	}
}
