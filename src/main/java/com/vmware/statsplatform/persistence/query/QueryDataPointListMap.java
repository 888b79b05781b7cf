/*
 * Groups query results by MetricKey in a HashMap, and passes lookups, size and emptiness checks
 * straight through to it.
 */
package com.vmware.statsplatform.persistence.query;

import com.integrien.alive.common.adapter3.MetricKey;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Contains the list of data points for a set of properties which are identified by a
 * {@link MetricKey}.
 */
public class QueryDataPointListMap implements Serializable {

    private static final long serialVersionUID = -1672264183254511748L;
    private Map<MetricKey, QueryDataPointList> dataMap;

    public QueryDataPointListMap() {
        dataMap = new HashMap<MetricKey, QueryDataPointList>();
    }

	@Override
	public String toString() {
		return "QueryDataPointListMap [dataMap=" + dataMap + "]";
	}

    public boolean isEmpty()
    {
        return dataMap.isEmpty();
    }

    public int size()
    {
        return dataMap.size();
    }

    public boolean containsKey(final Object key)
    {
        return dataMap.containsKey(key);
    }

    public Set<Map.Entry<MetricKey, QueryDataPointList>> entrySet()
    {
        return dataMap.entrySet();
    }

    /**
     * Returns null when the key is absent, the same as for a key mapped to null.
     */
    public QueryDataPointList get(final MetricKey key)
    {
        return dataMap.get(key);
    }

    public void put(MetricKey metricKey, QueryDataPointList value)
    {
        // A second put for an equal key replaces the earlier list.
        dataMap.put(metricKey, value);
    }

	/**
	 * Returns the backing map itself, as entrySet does, so changes made through either one write
	 * into this object.
	 */
	public Map<MetricKey, QueryDataPointList> getDataMap() {
		return dataMap;
	}

	/**
	 * Replaces the backing map outright, and every other method then works on the given map.
	 */
	public void setDataMap(Map<MetricKey, QueryDataPointList> dataMap) {
		this.dataMap = dataMap;
	}
}
