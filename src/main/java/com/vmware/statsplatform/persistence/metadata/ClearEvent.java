/*
 * Holds a clear event key and an optional name key, mapped to XML by XStream. Only the key decides
 * equality, and case is ignored when comparing it.
 */
package com.vmware.statsplatform.persistence.metadata;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.io.Serializable;

/**
 * This class defines clear event keys
 */
@XStreamAlias("ClearEventDescribe")
public class ClearEvent implements Serializable {

	/**
	 * Fixed so Java-serialized copies stay readable.
	 */
	private static final long serialVersionUID = -2L;

	@XStreamAlias("Key")
	private String key = null;

	@XStreamAlias("NameKey")
	private Integer nameKey = null;

	/**
	 * The key is set only here; no setter is shown, so it stays fixed after construction.
	 */
	public ClearEvent(String key) {
		this.key = key;
	}

	public Integer getNameKey() {
		return nameKey;
	}

	public void setNameKey(Integer nameKey) {
		this.nameKey = nameKey;
	}

	@Override
	public int hashCode() {
		// Same rule as ProblemEvent: the key alone counts, case ignored.
		return key != null ? key.toLowerCase().hashCode() : 0;
	}

	@Override
	public boolean equals(Object obj) {
		boolean result = this == obj;
		if (!result && obj instanceof ClearEvent) {
			// With a null key, an event equals only itself. Otherwise keys compare ignoring case,
			// so "Down" equals "DOWN". nameKey plays no part in equality.
			result = (key != null && key.equalsIgnoreCase(((ClearEvent) obj).key));
		}
		return result;
	}
}
