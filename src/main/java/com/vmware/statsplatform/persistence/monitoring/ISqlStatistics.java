/*
 * Contract for recording how long a named SQL operation took.
 */
package com.vmware.statsplatform.persistence.monitoring;

public interface ISqlStatistics {

   public void addTransactionDuration(long duration, String opName);
}
