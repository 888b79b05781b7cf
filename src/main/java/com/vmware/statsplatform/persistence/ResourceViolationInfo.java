/*
 * Holds three arrays of ResourceViolationValue, named for intervals 30, 60 and 90, plus the time
 * they were produced, as a global serializable entry. getUniqueKey returns the constant KEY for
 * every instance, so all instances share one key. version starts at 0 and changes only through
 * setVersion.
 */
package com.vmware.statsplatform.persistence;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.vmware.statsplatform.persistence.global.IGlobalSerializable;

import java.util.Arrays;

/**
 * This class holds the resource violation information for all resource.
 *  
 */
@XStreamAlias("ResourceViolationInfo")
public class ResourceViolationInfo implements IGlobalSerializable {
	private static final long serialVersionUID = 4486676181695665741L;
	private long version = 0; // just a dummy now.
	public static final String KEY = "ResourceViolationInfo";
	private ResourceViolationValue[] interval30Res = null;
	private ResourceViolationValue[] interval60Res = null;
	private ResourceViolationValue[] interval90Res = null;
	/**
	 * Fixed at construction: unlike the three arrays, it has no setter.
	 */
	private final long updateTimestamp;

	public ResourceViolationInfo(ResourceViolationValue[] interval30Res,
			ResourceViolationValue[] interval60Res,
			ResourceViolationValue[] interval90Res, long timestamp) {
		// Arrays are stored by reference, not copied, both here and in the setters, so changes a
		// caller makes to an array afterwards show through the getters.
		this.interval30Res = interval30Res;
		this.interval60Res = interval60Res;
		this.interval90Res = interval90Res;
		updateTimestamp = timestamp;
	}

	@Override
	public String getUniqueKey() {
		return KEY;
	}

	@Override
	public long getVersion() {
		return version;
	}

	@Override
	public void setVersion(long v) {
		this.version = v;
	}

	/**
	 * @return the interval30Res
	 */
	public ResourceViolationValue[] getInterval30Res() {
		return interval30Res;
	}

	/**
	 * @param interval30Res
	 *            the interval30Res to set
	 */
	public void setInterval30Res(ResourceViolationValue[] interval30Res) {
		this.interval30Res = interval30Res;
	}

	/**
	 * @return the interval60Res
	 */
	public ResourceViolationValue[] getInterval60Res() {
		return interval60Res;
	}

	/**
	 * @param interval60Res
	 *            the interval60Res to set
	 */
	public void setInterval60Res(ResourceViolationValue[] interval60Res) {
		this.interval60Res = interval60Res;
	}

	/**
	 * @return the interval90Res
	 */
	public ResourceViolationValue[] getInterval90Res() {
		return interval90Res;
	}

	/**
	 * @param interval90Res
	 *            the interval90Res to set
	 */
	public void setInterval90Res(ResourceViolationValue[] interval90Res) {
		this.interval90Res = interval90Res;
	}

	/**
	 * @return the updateTs
	 */
	public long getUpdateTimestamp() {
		return updateTimestamp;
	}

	@Override
	public String toString() {
		// Arrays.toString prints a null array as "null", so an instance with unset intervals still
		// formats.
		return "ResourceViolationInfo [version=" + version + ", interval30Res="
				+ Arrays.toString(interval30Res) + ", interval60Res="
				+ Arrays.toString(interval60Res) + ", interval90Res="
				+ Arrays.toString(interval90Res) + ", updateTs="
				+ updateTimestamp + " ]";
	}
	
	

}
