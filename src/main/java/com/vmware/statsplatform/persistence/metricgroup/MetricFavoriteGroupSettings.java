package com.vmware.statsplatform.persistence.metricgroup;

import com.integrien.alive.common.adapter3.MetricKey;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/** User specific metric favorite group settings */
public class MetricFavoriteGroupSettings implements Serializable{

	/**
	 * Changing this breaks deserialization of settings serialized earlier.
	 */
	private static final long serialVersionUID = -7868366456840745045L;

	// The groups created by the user, non case sensitive
	private Set<String> userGroupsCreated = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
	
	// The OOB Favorite Metric Groups that are selected to be hidden - user oriented, non case sensitive
	private Set<String> hiddenDefaultGroups = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
	
	// User created mapping of metric to groups name 
	private Map<MetricKey, Collection<String>> userGroupsMetric = new HashMap<MetricKey, Collection<String>>();
	
	// OOB metric mapping to the favorite group that is selected to be hidden
	private Map<MetricKey, Collection<String>> hiddenDefaultGroupsMetric = new HashMap<MetricKey, Collection<String>>();
	
	// OOB favorite group name mapping to user defined name, non case sensitive
	private Map<String, String> defaultGroupOverride = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);


	/**
	 * Getters return the live collections, so changes made through them alter this object.
	 */
	public Set<String> getUserGroupsCreated() {
		return userGroupsCreated;
	}

	/**
	 * A replacement set keeps case-insensitive matching only if it was built with
	 * String.CASE_INSENSITIVE_ORDER, and the same holds for setHiddenDefaultGroups.
	 */
	public void setUserGroupsCreated(Set<String> userGroupsCreated) {
		this.userGroupsCreated = userGroupsCreated;
	}

	public Set<String> getHiddenDefaultGroups() {
		return hiddenDefaultGroups;
	}

	public void setHiddenDefaultGroups(Set<String> hiddenDefaultGroups) {
		this.hiddenDefaultGroups = hiddenDefaultGroups;
	}

	public Map<MetricKey, Collection<String>> getUserGroupsMetric() {
		return userGroupsMetric;
	}

	public void setUserGroupsMetric(Map<MetricKey, Collection<String>> userGroupsMetric) {
		this.userGroupsMetric = userGroupsMetric;
	}

	public Map<MetricKey, Collection<String>> getHiddenDefaultGroupsMetric() {
		return hiddenDefaultGroupsMetric;
	}

	public void setHiddenDefaultGroupsMetric(Map<MetricKey, Collection<String>> hiddenDefaultGroupsMetric) {
		this.hiddenDefaultGroupsMetric = hiddenDefaultGroupsMetric;
	}

	public Map<String, String> getDefaultGroupOverride() {
		return defaultGroupOverride;
	}

	/**
	 * A plain HashMap here makes override lookups case-sensitive.
	 */
	public void setDefaultGroupOverride(Map<String, String> defaultGroupOverride) {
		this.defaultGroupOverride = defaultGroupOverride;
	}

	@Override
	public String toString(){
		// The parts are joined without separators, so the output is for logging only.
		return userGroupsCreated.toString() +
		hiddenDefaultGroups.toString() +
		userGroupsMetric.toString() +
		hiddenDefaultGroupsMetric.toString() +
		defaultGroupOverride.toString();
	}
}
