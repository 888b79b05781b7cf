/*
 * Pairs a resource id with a timestamp for the key-value store, and defines the class type those
 * entries are stored under, with version checks disabled.
 */
package com.vmware.statsplatform.persistence.impl;

import com.vmware.vcops.kvstore.model.ClassType;

public class CIQTimeStampMapping {
	public static String ClassTypeName = "CIQTimeStampMapping";
	public static ClassType CIQTimeStampMappingClassType = new ClassType.Builder()
            .setName(ClassTypeName)
            .setNeedVersionCheck(false)
            .build();
	String resourceId;
	Long timeStamp;
	
	public CIQTimeStampMapping(String resourceId, Long timeStamp) {
		this.resourceId = resourceId;
		this.timeStamp = timeStamp;
	}
	
	
	public String getUniqueKey() {
		return resourceId;
	}

	public Long getTimeStamp() {
		return timeStamp;
	}
	
	/**
	 * The stored value is the decimal text of the timestamp, so timeStamp must be non-null.
	 */
	public String getTimeStampInString() {
		return timeStamp.toString();
	}
}
