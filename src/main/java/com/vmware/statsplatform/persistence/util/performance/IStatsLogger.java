/*
 * Receives finished timing records from CallInterceptor and handles clear and disable requests.
 */
package com.vmware.statsplatform.persistence.util.performance;

public interface IStatsLogger {
    void logData(PerformanceData data);

    void removeAll();

    void handleDisableLogging();
}
