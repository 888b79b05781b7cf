/*
 * Value kinds a resource property can be stored as.
 */
package com.vmware.statsplatform.persistence.resource;

public enum ResourcePropertyType {
	STRING,
	NUMBER
}
