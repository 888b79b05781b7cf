/*
 * Storage service for metric violation records that adds a lookup of one resource's records
 * between two times.
 */
package com.vmware.statsplatform.persistence.alert;

import com.vmware.statsplatform.persistence.alarm.IEmbeddedAbstractDataService;

import java.util.List;

public interface IMetricViolationDataService extends IEmbeddedAbstractDataService<MetricViolationData> {
   List<MetricViolationData> getMetricViolationInWindow(Integer resourceId, long startTime, long endTime);
}
