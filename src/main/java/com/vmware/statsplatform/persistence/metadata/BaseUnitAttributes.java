/*
 * Holds a unit name key and a unit id as a serializable bean; XStream writes the two fields as
 * UnitNameKey and UnitId elements, and the class itself has no type alias.
 */
package com.vmware.statsplatform.persistence.metadata;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.io.Serializable;

public class BaseUnitAttributes implements Serializable {

	@XStreamAlias("UnitNameKey")
	private Integer unitNameKey;
	@XStreamAlias("UnitId")
	private String unitId;

	public Integer getUnitNameKey() {
		return unitNameKey;
	}

	public void setUnitNameKey(Integer unitNameKey) {
		this.unitNameKey = unitNameKey;
	}

	public String getUnitId() {
		return unitId;
	}

	public void setUnitId(String unitId) {
		this.unitId = unitId;
	}
}
