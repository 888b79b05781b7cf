/*
 * Writes each timing record to the "Performance" logger at info level as a FUNCTION/TIMETAKEN
 * line, plus a CONTEXT line when arguments were traced. Clearing and disabling do nothing.
 */
package com.vmware.statsplatform.persistence.util.performance;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoggerFileImpl implements IStatsLogger {
    private static Logger logger = LoggerFactory.getLogger("Performance");

    public void logData(PerformanceData data) {
        logger.info("FUNCTION:" + data.key + ",TIMETAKEN:" + data.timeTaken);
        if (data.context != null && !data.context.isEmpty()) {
            logger.info("CONTEXT:" + data.context);
        }
    }

    public void removeAll() {
    }

    public void handleDisableLogging() {
    }
}
