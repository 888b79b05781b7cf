/*
 * Contract for adding one store's metric data to a slice.
 */
package com.vmware.statsplatform.persistence.monitoring;

import com.vmware.vcops.platform.api.model.common.SliceMetricData;

public interface IXdbStatsCollector  {
	public void addMetricData(SliceMetricData  data);
}
