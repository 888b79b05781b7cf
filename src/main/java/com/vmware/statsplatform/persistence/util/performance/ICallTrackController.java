/*
 * Management operations for call timing and metric-key cache diagnostics;
 * CallTrackControllerJMXImpl implements them as JMX operations.
 */
package com.vmware.statsplatform.persistence.util.performance;

public interface ICallTrackController {
    void enable(String regularExpression, boolean bTraceArguments);

    void disable(boolean bDisableAllMonitoring);

    String getCurrentSetting();

    void removeAllData();

    void dumpLRUCache(String outputFile);

    void logLRUCacheLoad(String outputFile, int percent);

    void disableLRUCacheLoad();
}
