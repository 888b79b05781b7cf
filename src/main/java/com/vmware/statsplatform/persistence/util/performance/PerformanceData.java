/*
 * Record of one timed call; begin is transient and so is left out of Java and Gson serialization,
 * but PerformanceDataDao still stores it as start_time.
 */
package com.vmware.statsplatform.persistence.util.performance;

import com.vmware.vcops.platform.common.PlatformEnvironment;

public class PerformanceData {
    public String nameSpace = "Persistence";
    public String key;
    public transient long begin;
    public long timeTaken;
    public String context;
    public String stackTrace;
    public String nodeId = PlatformEnvironment.getProcessInstanceId();
}
