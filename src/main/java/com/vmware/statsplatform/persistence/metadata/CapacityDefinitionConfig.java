/*
 * Holds a capacity config key and an HA policy metric key; equals and hashCode compare only the
 * key, ignoring its case, and never look at the HA policy metric key.
 */
package com.vmware.statsplatform.persistence.metadata;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.io.Serializable;

@XStreamAlias("CapacityDefinitionConfig")
public class CapacityDefinitionConfig implements Serializable {

	private static final long serialVersionUID = -5294508577282667871L;

	@XStreamAlias("Key")
	private String key = null;

	@XStreamAlias("HAPolicy")
	private String haPolicyMetricKey;

	public String getKey() {
		return key;
	}

	/**
	 * @param key
	 *            the key to set
	 */
	public void setKey(String key) {
		this.key = key;
	}

	/**
	 * Returns the haPolicyMetricKey
	 * 
	 * @return the haPolicyMetricKey
	 */
	public String getHAPolicyMetricKey() {
		return haPolicyMetricKey;
	}

	/**
	 * Sets the haPolicyMetricKey
	 * 
	 * @param haPolicyMetricKey
	 *            the haPolicyMetricKey to set
	 */
	public void setHAPolicyMetricKey(String haPolicyMetricKey) {
		this.haPolicyMetricKey = haPolicyMetricKey;
	}

	@Override
	public int hashCode() {
		// Lowercasing keeps hashing in line with equalsIgnoreCase in equals, so keys "CPU" and
		// "cpu" get the same hash; a null key hashes to 0.
		return key != null ? key.toLowerCase().hashCode() : 0;
	}

	@Override
	public boolean equals(Object o) {
		boolean res = this == o;
		if (!res && o instanceof CapacityDefinitionConfig) {
			CapacityDefinitionConfig other = (CapacityDefinitionConfig) o;
			// A null key makes this equal only to itself, not even to another config whose key is
			// also null.
			res = this.key != null && this.key.equalsIgnoreCase(other.key);
		}
		return res;
	}
}
