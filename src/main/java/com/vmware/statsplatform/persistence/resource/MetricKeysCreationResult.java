/*
 * Carries metric keys and their ids as two parallel lists in a Serializable result.
 */
package com.vmware.statsplatform.persistence.resource;

import com.integrien.alive.common.adapter3.MetricKey;

import java.io.Serializable;
import java.util.ArrayList;

public class MetricKeysCreationResult implements Serializable {

	public ArrayList<MetricKey>             metricKeyList = new ArrayList<MetricKey>();
	public ArrayList<Integer>             idList        = new ArrayList<Integer>();
	public MetricKeysCreationResult(ArrayList<Integer> idList,ArrayList<MetricKey> metricKeyList) {
		// Equal sizes keep index i of idList paired with index i of metricKeyList; three ids with
		// two keys throws, and a null list fails here on size().
		if(idList.size() != metricKeyList.size()) {
			throw new RuntimeException("idList size does not match metricKeyList size");
		}
		this.idList        = idList;
		this.metricKeyList = metricKeyList;
	}
}
