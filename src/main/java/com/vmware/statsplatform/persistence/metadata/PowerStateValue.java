package com.vmware.statsplatform.persistence.metadata;

import com.integrien.alive.common.PlatformConstants.PowerStateEnum;
import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.io.Serializable;

/**
 * Associates a power state with a given value. This value is obtained
 * from data collected from the datasource. A property or metric can 
 * map to several power states over time, but only one at a given point in time.
 */
@XStreamAlias("PowerStateValue")
public class PowerStateValue implements Serializable {

	private static final long serialVersionUID = -6845350003071248067L;
	
	@XStreamAlias("State")
	private PowerStateEnum state;
	
	@XStreamAlias("Value")
	private String value;
	
	/**
	 * Creates a new power state/value pair.
	 * 
	 * @param state - the power state
	 * @param value - the value for the power state
	 * @throws IllegalArgumentException if the state is {@code null}, or the value is {@code null} or empty
	 */
	public PowerStateValue(PowerStateEnum state, String value) {
		if (state == null) {
			throw new IllegalArgumentException(
					"state cannot be null");
		} else if ((value == null) || value.isEmpty()) {
			throw new IllegalArgumentException(
					"value cannot be null or empty");
		}
		
		this.state = state;
		this.value = value;
	}
	
	/**
	 * @return the state
	 */
	public PowerStateEnum getState() {
		return state;
	}
	/**
	 * @param state the state to set
	 * @throws IllegalArgumentException if the state is {@code null}
	 */
	public void setState(PowerStateEnum state) {
		if (state == null) {
			throw new IllegalArgumentException(
					"state cannot be null");
		}
		
		this.state = state;
	}
	/**
	 * @return the value
	 */
	public String getValue() {
		return value;
	}
	/**
	 * @param value the value to set
	 * @throws IllegalArgumentException if the value is {@code null} or empty
	 */
	public void setValue(String value) {
		if ((value == null) || value.isEmpty()) {
			throw new IllegalArgumentException(
					"value cannot be null or empty");
		}
		
		this.value = value;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		// Hash and equality use the state alone and ignore the value. A HashSet therefore holds at
		// most one pair per state. Calling setState on a pair already stored in a hash set changes
		// its hash.
		assert state != null; // should not allow this to be null
		
		// use the state only
		return state.hashCode();
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true; // early termination
		}
		
		boolean isEq = false;
		// States are enum constants, so == agrees with equals here. Pairs with the same state but
		// different values compare equal.
		if (obj instanceof PowerStateValue) {
			// use state only
			isEq = (state == ((PowerStateValue) obj).state);
		}
		
		return isEq;
	}
	
	
}
