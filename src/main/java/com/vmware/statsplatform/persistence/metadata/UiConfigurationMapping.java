/*
 * Ties a UI configuration key to a launch configuration key with a display order, and compares and
 * hashes by those three values.
 */
package com.vmware.statsplatform.persistence.metadata;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.io.Serializable;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

@XStreamAlias("UiConfigurationMappingDescribe")
public class UiConfigurationMapping implements Serializable {

	private static final long serialVersionUID = 8471051328284938080L;

	@XStreamAlias("UiConfigKey")
	private String uiConfigKey;
	
	@XStreamAlias("LaunchConfigKey")
	private String launchConfigKey;
	
	/**
	 * This is a primitive int, so it is 0 after the no-arg constructor and never null.
	 */
	@XStreamAlias("DisplayOrder")
	private int displayOrder;

	/**
	 * Leaves both keys null and displayOrder at 0 for the setters to fill.
	 */
	public UiConfigurationMapping() {}

	public UiConfigurationMapping(
			final String uiConfigKey,
			final String launchConfigKey,
			final int displayOrder) {
		super();
		this.uiConfigKey = uiConfigKey;
		this.launchConfigKey = launchConfigKey;
		this.displayOrder = displayOrder;
	}

	public String getUiConfigKey() {
		return uiConfigKey;
	}

	public void setUiConfigKey(final String uiConfigKey) {
		this.uiConfigKey = uiConfigKey;
	}

	public String getLaunchConfigKey() {
		return launchConfigKey;
	}

	public void setLaunchConfigKey(final String launchConfigKey) {
		this.launchConfigKey = launchConfigKey;
	}

	public int getDisplayOrder() {
		return displayOrder;
	}

	public void setDisplayOrder(final int displayOrder) {
		this.displayOrder = displayOrder;
	}

	@SuppressWarnings("RedundantIfStatement")
	@Override
	public boolean equals(final Object obj) {
		// Checks null, then identity, then exact class in that order, so a subclass instance never
		// equals this one.
		if(obj == null) return false;
		if(obj == this) return true;
		if(obj.getClass() != getClass()) return false;

		final UiConfigurationMapping rhs = (UiConfigurationMapping) obj;

		// The serialVersionUID pair is the same constant on both sides. So only the two keys,
		// compared null-safely, and displayOrder decide the result.
		return new EqualsBuilder()
				.append(serialVersionUID, serialVersionUID)
				.append(uiConfigKey, rhs.uiConfigKey)
				.append(launchConfigKey, rhs.launchConfigKey)
				.append(displayOrder, rhs.displayOrder)
				.isEquals();
	}

	@Override
	public int hashCode() {
		// The no-argument builder uses its default seeds. The constant shifts every hash the same
		// way, so equal mappings still hash alike.
		return new HashCodeBuilder().append(serialVersionUID)
									.append(uiConfigKey)
									.append(launchConfigKey)
									.append(displayOrder)
									.toHashCode();
	}
}
