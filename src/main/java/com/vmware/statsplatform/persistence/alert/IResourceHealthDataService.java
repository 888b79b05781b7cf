/*
 * Storage service for resource health records that adds a lookup of one resource's records between
 * two times.
 */
package com.vmware.statsplatform.persistence.alert;

import com.vmware.statsplatform.persistence.alarm.IEmbeddedAbstractDataService;

import java.util.List;

public interface IResourceHealthDataService extends IEmbeddedAbstractDataService<ResourceHealthData> {
   List<ResourceHealthData> getResourceHealthDataInWindow(Integer resourceID, long startTimeUTC, long endTimeUTC);
}
