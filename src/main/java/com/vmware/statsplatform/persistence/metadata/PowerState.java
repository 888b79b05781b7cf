package com.vmware.statsplatform.persistence.metadata;

import com.integrien.alive.common.PlatformConstants.PowerStateEnum;
import com.integrien.alive.common.adapter3.MetricKey;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamConverter;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.vmware.vcops.platform.xstreamconverter.MetricKeyConverter;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Represents the power states of a property or metric along with different
 * values that are mapped to each of these states.
 * 
 */
@XStreamAlias("PowerState")
public class PowerState implements Serializable {

	private static final long serialVersionUID = 7123570990673873265L;

	@XStreamAlias("Alias")
	@XStreamConverter(MetricKeyConverter.class)
	private MetricKey alias;

	@XStreamImplicit(itemFieldName = "PowerStateValue")
	private Set<PowerStateValue> powerStateValues;

	/**
	 * Case-insensitive cache from value string to pair, built lazily from powerStateValues. It is
	 * transient, so it is null after deserialization and gets rebuilt on the first lookup.
	 */
	private transient Map<String, PowerStateValue> valuePowerStates;

	/**
	 * Cache from numeric value to pair. Values that do not parse as a double are left out of it.
	 */
	private transient Map<Double, PowerStateValue> doubleValuePowerStates;

	/**
	 * Creates a new power state element for the property/metric designated by
	 * the specified alias.
	 * 
	 * @param alias
	 *            - reference to a property/metric
	 * @throws IllegalArgumentException
	 *             if the alias is {@code null}
	 */
	public PowerState(MetricKey alias) {
		if (alias == null) {
			throw new IllegalArgumentException(
					"alias cannot be null or empty");
		}

		this.alias = alias;
	}

	/**
	 * The metric alias this power state belongs to.
	 * 
	 * @return the alias
	 */
	public MetricKey getAlias() {
		return alias;
	}

	/**
	 * @param alias
	 *            the alias to set
	 * @throws IllegalArgumentException
	 *             if the alias is {@code null}
	 */
	public void setAlias(MetricKey alias) {
		if (alias == null) {
			throw new IllegalArgumentException(
					"alias cannot be null or empty");
		}

		this.alias = alias;
	}

	/**
	 * The collection of power state values defined for the metric alias.
	 * 
	 * @return {@code null} if the power state values were not defined, or a
	 *         set containing the power state values otherwise
	 */
	public Set<PowerStateValue> getPowerStateValues() {
		// Returns a copy, so changes to the returned set reach neither this instance nor its
		// caches.
		return (this.powerStateValues != null) ? new HashSet<PowerStateValue>(
				this.powerStateValues) : null;
	}

	/**
	 * Define the power state values  defined. Any previous power state values already defined will be replaced.
	 * 
	 * @param powerValueStates {@code null} if no power state values were defined or an non-empty collection of power state values otherwise.
	 */
	public void setPowerStateValues(
			Collection<PowerStateValue> powerValueStates) {

		// Copies the collection. PowerStateValue equality goes by state, so only the first pair
		// met for each state is kept; for example, two pairs in the same state collapse to one.
		if (powerValueStates != null) {
			this.powerStateValues = new HashSet<PowerStateValue>(powerValueStates);
		} else {
			this.powerStateValues = null;
		}
		
		// clean up the transient caches
		this.valuePowerStates = null;
        this.doubleValuePowerStates = null;
	}
	
	/**
	 * For the power state specified returns the value defined.
	 * 
	 * @param state the power state wanted
	 * @return {@code null} if no matching value was found, or the corresponding power value otherwise
	 */
	public PowerStateValue getPowerStateValue(PowerStateEnum state) {
		
		PowerStateValue psValue = null;
		
		// Scans the cached pairs and compares states with ==, which is valid for enum constants.
		initValuePowerStates();
		
		if (valuePowerStates != null && state != null)  {
			for (PowerStateValue value : valuePowerStates.values()) {
				if (state == value.getState()) {
					psValue = value;
					break;
				}
			}
		}
		
		return psValue;
	}

	/**
	 * For the power states specified, return the values defined
	 * for any of these.
	 * 
	 * @param state the collection of power states we are interested in
	 * @return an empty set if no matching value was found, or the collection of matching values otherwise
	 */
	public Set<String> getPowerStateValue(Collection<PowerStateEnum> state) {
		// Null or empty input returns the shared immutable empty set. Otherwise a new mutable set
		// of raw value strings is returned, empty when nothing matches.
		if (state == null || state.isEmpty()) {
			return Collections.emptySet();
		}

		Set<String> powerState = new HashSet<String>();

		if (getPowerStateValues() != null && state != null) {
			for (PowerStateValue value : getPowerStateValues()) {
				if (state.contains(value.getState())) {
					powerState.add(value.getValue());
				}
			}
		}

		return powerState;
	}

	/**
	 * Add a collection of power states and their corresponding values to this power state instance.
	 * 
	 * @param powerStateValues the collection of power states and values that need to be added
	 */
	public void addPowerStateValues(Collection<PowerStateValue> powerStateValues) {
		if (powerStateValues != null) {
			for (PowerStateValue value : powerStateValues) {
				addPowerStateValue(value);
			}
		}
	}
	
	/**
	 * Add a new power state/value pair to this power state.
	 *  
	 * @param state - the power state/value pair to add
	 */
	public void addPowerStateValue(PowerStateValue state) {
		if (state != null) {
			// The set is created on first add. A pair whose state is already present is not added,
			// because HashSet keeps the existing element.
			if (powerStateValues == null) {
				powerStateValues = new HashSet<PowerStateValue>();
			}

			if (powerStateValues.add(state)) {
				// also add to the transient maps
				addToTransientMaps(state);
			}
		}
	}

	/**
	 * Get the power state of a metric/property based on examining
	 * the power states values defined on the power state.
	 * 
	 * @param value the property/metric value
	 * @return the corresponding power state value or {@code null} if the property/metric value doesn't
	 * correspond to any of the power states defined
	 */
	public PowerStateEnum getPowerStateEnum(String value) {
		PowerStateEnum state = null;

		if (value != null) {
			initValuePowerStates();
			
			// initValuePowerStates always leaves this map non-null. Matching ignores case, so a
			// pair with value "on" also answers "ON".
			PowerStateValue psValue = valuePowerStates.get(value);
			if (psValue != null) {
				state = psValue.getState();
			}
		}

		return state;
	}

	/**
	 * Updates only caches that are already built. A cache that is still null is filled from
	 * powerStateValues when it is first needed.
	 */
	private void addToTransientMaps(PowerStateValue state) {
		assert state != null;
		
		addToValuePowerStates(state);
		
		addToDoubleValuePowerStates(state);
	}
	
	/**
	 * Get the power state of a metric/property based on examining
	 * the power states values defined on the power state.
	 * 
	 * @param value the property/metric value
	 * @return the corresponding power state value or {@code null} if the property/metric value doesn't
	 * correspond to any of the power states defined
	 */
	public PowerStateEnum getPowerStateEnum(Double value) {
		PowerStateEnum state = null;

		if (value != null) {
			initDoubleValuePowerStates();
						
			assert this.doubleValuePowerStates != null; // safety
			
			// Double keys match only by exact value. Both "1" and "1.0" map to 1.0, while 0.999
			// matches neither.
			PowerStateValue psValue = doubleValuePowerStates.get(value);
			if (psValue != null) {
				state = psValue.getState();
			}
		}

		return state;
	}
	
	/**
	 * Initializes the cache with the values associated with each power state.
	 */
	private void initValuePowerStates() {
		if (valuePowerStates == null) {
			// CASE_INSENSITIVE_ORDER makes values that differ only in case share one key, and the
			// last pair put replaces the earlier one.
			valuePowerStates = new TreeMap<String, PowerStateValue>(String.CASE_INSENSITIVE_ORDER);

			if ((powerStateValues != null) && !powerStateValues.isEmpty()) {
				for (PowerStateValue state : powerStateValues) {
					addToValuePowerStates(state);
				}
			}
		}
	}

	private void initDoubleValuePowerStates() {
		if (doubleValuePowerStates == null) {
			doubleValuePowerStates = new HashMap<Double, PowerStateValue>();

			if ((powerStateValues != null) && !powerStateValues.isEmpty()) {
				for (PowerStateValue state : powerStateValues) {
					addToDoubleValuePowerStates(state);
				}
			}
		}
	}
	
	/**
	 * Add the power state/value pair to the cached values.
	 * 
	 * @param state the state-value pair to add to cache.
	 */
	private void addToValuePowerStates(PowerStateValue state) {
		assert state != null; // shouldn't call this with null
		
		if (valuePowerStates != null) {
			valuePowerStates.put(state.getValue(), state);
		}

	}

	private void addToDoubleValuePowerStates(PowerStateValue state) {
		assert state != null;
		
		if (doubleValuePowerStates != null) {
			String strValue = state.getValue();
			try {
				// Double.valueOf also accepts forms such as "1e3" and surrounding whitespace.
				// Anything it rejects lands in the catch, so a non-numeric value can only be found
				// through the string lookup.
				Double doubleValue = Double.valueOf(strValue);
				this.doubleValuePowerStates.put(doubleValue, state);
			} catch (NumberFormatException nfEx) {
				// not a numeric, so skip it
			}
		}
	}
}
