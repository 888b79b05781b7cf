package com.vmware.statsplatform.persistence.impl;

import com.vmware.statsplatform.persistence.global.IGlobalSerializable;

/**
 * Entries in this class map the object type to an integer id that is used when adding the object to the XDBDOCUMENTID
 *
 */
public class ObjectIdMapping implements IGlobalSerializable {

	String type;
	int value;   // current value to use for ids
	long versionNum = 0;

	/**
	 * Value is unboxed, so passing null throws NullPointerException. The type is the unique key,
	 * giving one sequence row per object type.
	 */
	public ObjectIdMapping(String type, Integer value) {	
		this.type = type;
		this.value = value;
	}

	@Override
	public String getUniqueKey() {
		return type;
	}

	@Override
	public long getVersion() {
		return versionNum;
	}

	@Override
	public void setVersion(long v) {
		versionNum = v;
		
	}
}
