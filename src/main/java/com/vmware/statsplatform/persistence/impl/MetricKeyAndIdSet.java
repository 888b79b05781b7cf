/*
 * Serializable, mutable wrapper around a HashSet of MetricKeyAndId, supporting add and remove of
 * single entries or of another whole set, with a JSON form from Gson for toString.
 */
package com.vmware.statsplatform.persistence.impl;

import com.google.gson.Gson;
import com.integrien.alive.common.adapter3.MetricKey;
import com.vmware.statsplatform.persistence.MetricKeyAndId;

import java.io.Serializable;
import java.util.HashSet;

public class MetricKeyAndIdSet implements Serializable {

	
	private static final long serialVersionUID = -7533259972095156918L;

	@Override
	public String toString() {
		// Gson skips static fields, so only metricIdSet appears in the output.
		return gson.toJson(this);
	}

	private static Gson gson = new Gson();
	
	HashSet<MetricKeyAndId> metricIdSet = new HashSet<MetricKeyAndId>();

	public 	MetricKeyAndIdSet() {
	}
	
	/**
	 * The copy gets its own set but shares the element objects with the source; a null source
	 * throws NullPointerException.
	 */
	public 	MetricKeyAndIdSet(MetricKeyAndIdSet o) {
		metricIdSet = new HashSet<MetricKeyAndId>();
		if (o.metricIdSet != null && !o.metricIdSet.isEmpty()) {
			metricIdSet.addAll(o.metricIdSet);
		}
	}

	public void remove(MetricKeyAndId metricKey) {
		if (metricIdSet != null && !metricIdSet.isEmpty()) {
			metricIdSet.remove(metricKey);
		}
	}

	public void add(MetricKeyAndId metricKey) {
		metricIdSet.add(metricKey);
	}

	/**
	 * Removes every element of the other set from this one, leaving the other set unchanged; a
	 * null argument throws NullPointerException.
	 */
	public void remove(MetricKeyAndIdSet o) {
		metricIdSet.removeAll(o.metricIdSet);
	}

	public void add(MetricKeyAndIdSet o) {
		metricIdSet.addAll(o.metricIdSet);
	}

	/**
	 * Builds two entries, assigns the set directly and prints the resulting JSON to standard
	 * output.
	 */
	public static void main(String argv[]) {
		
		HashSet<MetricKeyAndId> val = new HashSet<MetricKeyAndId>();
		val.add(new MetricKeyAndId(MetricKey.parseMetricKey("cpu:1|usage"), 1));
		val.add(new MetricKeyAndId(MetricKey.parseMetricKey("cpu:2|usage"), 2));
		
		MetricKeyAndIdSet t = new MetricKeyAndIdSet();
		t.metricIdSet = val;
		System.out.println(t.toString());
		
	}

}
