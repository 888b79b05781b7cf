/*
 * Immutable pair of a resource id and a double value, ordered by value.
 */
package com.vmware.statsplatform.persistence;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.io.Serializable;

@XStreamAlias("ResourceViolationValue")
public class ResourceViolationValue implements Serializable, Comparable<ResourceViolationValue> {
	private static final long serialVersionUID = 9194098957636150048L;
	private final int resourceId;
	private final double value;
	
	public ResourceViolationValue(int resourceId, double value) {
		this.resourceId = resourceId;
		this.value = value;
	}
	public int getResourceId() {
		return resourceId;
	}
	public double getValue() {
		return value;
	}
	@Override
	public int compareTo(ResourceViolationValue o) {
		// Sorts ascending by value and breaks ties by resourceId. For example, (id 5, 2.0) against
		// (id 1, 2.0) gives 4, so id 1 comes first.
		if (value > o.value) return 1;
		if (value < o.value) return -1;
		return resourceId - o.resourceId;
	}
	@Override
	public String toString() {
		return "ResourceViolationValue [resourceId=" + resourceId + ", value="
				+ value + "]";
	}
	
}
