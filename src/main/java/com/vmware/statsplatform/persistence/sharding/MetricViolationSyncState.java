/*
 * Holds one resource's metric-violation snapshot for a time window. It maps each violation's ID to
 * its stored time so two nodes can tell which copy is newer.
 */
package com.vmware.statsplatform.persistence.sharding;

import com.vmware.statsplatform.persistence.alert.MetricViolationData;

import java.util.Collection;

import org.apache.commons.lang.Validate;

/**
 * This class should contain enough information to be able to figure how instances of MetricViolationData objects are
 * out of sync.
 */
public class MetricViolationSyncState extends ShardSyncState {

   private static final long serialVersionUID = -9031581649263541524L;

   public MetricViolationSyncState(Integer resourceId, long startWindow, long endWindow) {
      super(resourceId, startWindow, endWindow);
   }

   public void addMetricViolation(MetricViolationData metricViolation) {
      Validate.notNull(metricViolation, "metricViolation cannot be null");
      // Only the stored time is kept per ID. MetricViolationSyncIdentifiers compares it
      // numerically, so 200 against 100 marks the 200 copy as newer.
      state.put(metricViolation.getId().getUUID(), new MetricViolationSyncIdentifiers(metricViolation.getStoredTimeUTC()));
   }

   public void addMetricViolations(Collection<MetricViolationData> metricViolations) {
      // A null collection adds nothing. A null element inside one fails Validate with an
      // IllegalArgumentException.
      if (metricViolations == null) {
         return;
      }
      for (MetricViolationData metricViolation : metricViolations) {
         addMetricViolation(metricViolation);
      }
   }
}
