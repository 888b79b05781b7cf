/*
 * Exposes runtime controls over JMX: enabling, disabling and reporting call timing on the shared
 * CallInterceptor, clearing stored timing data through an IStatsLogger, and driving cache dumps
 * and cache-miss profiling on the metricKeyDataServiceRaw bean. The interceptor arrives through
 * the constructor and the logger through setLoggerImpl, so removeAllData needs that setter called
 * first. The cache operations look up their beans from SpringService on every call, and each one
 * throws a RuntimeException when the lookup yields null.
 */
package com.vmware.statsplatform.persistence.util.performance;

import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.impl.MetricKeyDataServiceCassandraImpl;

import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jmx.export.annotation.ManagedOperation;
import org.springframework.jmx.export.annotation.ManagedOperationParameter;
import org.springframework.jmx.export.annotation.ManagedOperationParameters;
import org.springframework.jmx.export.annotation.ManagedResource;

/**
 * Marks the class for Spring's annotation-based JMX export under this object name; only methods
 * annotated with ManagedOperation become callable operations.
 */
@ManagedResource(objectName = "com.vmware.statsplatform.persistence:name=CallTrackController", description = "bean to enable and disable persistence call performance tracking")
public class CallTrackControllerJMXImpl implements ICallTrackController {
    static Logger logger = LoggerFactory.getLogger(CallTrackControllerJMXImpl.class);
    private CallInterceptor interceptor;
    private IStatsLogger loggerImpl;

    public CallTrackControllerJMXImpl(CallInterceptor interceptor) {
        this.interceptor = interceptor;
    }

    public void setLoggerImpl(IStatsLogger loggerImpl) {
        this.loggerImpl = loggerImpl;
    }

    @Override
    @ManagedOperation(description = "enable call tracking")
    @ManagedOperationParameters({
            @ManagedOperationParameter(
                    name = "regularExpression",
                    description = "regular expression of function call to track in the form of class#method"
            ),
            @ManagedOperationParameter(
                    name = "bTraceArguments",
                    description = "whether to trace function arguments also"
            )
    })
    public void enable(String regularExpression, boolean bTraceArguments) {
        // The pattern is set before the flag; if Pattern.compile rejects the expression, it throws
        // before either field changes.
        interceptor.setRegularExpression(regularExpression);
        interceptor.setTraceArguments(bTraceArguments);
    }

    @Override
    @ManagedOperation(description = "disable monitoring")
    @ManagedOperationParameters(
            @ManagedOperationParameter(
                    name = "bDisableAllMonitoring",
                    description = "if true, disable all monitoring including argument tracing. if false, only disable arguments tracing"
            )
    )
    public void disable(boolean bDisableAllMonitoring) {
        interceptor.disable(bDisableAllMonitoring);
    }

    @Override
    @ManagedOperation(description = "return current performance tracing information")
    public String getCurrentSetting() {
        boolean isEnabled = interceptor.isEnabledForTiming();
        if (!isEnabled) {
            return "Disabled";
        }
        // Reads the interceptor's package-visible fields directly; after enable(".*#get.*", true)
        // this returns "enabled. regular expression:.*#get.*, argument tracing enabled: true".
        return "enabled. regular expression:" + interceptor.regExpression.toString() + ", argument tracing enabled: " + interceptor.traceArguments;
    }

    @Override
    @ManagedOperation(description = "remove all performance data written")
    public void removeAllData() {
        // With LoggerFileImpl this does nothing; with LoggerDbImpl it clears the stored table
        // through the data service.
        loggerImpl.removeAll();
    }

    @Override
    @ManagedOperation(description = "dump LRU cache contents")
    @ManagedOperationParameters(
            @ManagedOperationParameter(
                    name = "outputFile",
                    description = "location of the output file on suitevm"
            )
    )
    public void dumpLRUCache(final String outputFile) {
        logger.warn("receive a command to dump LRU cache to :" + outputFile);
        // impl is final so the anonymous Runnable below can capture it.
        final MetricKeyDataServiceCassandraImpl impl = SpringService.getInstance().getBean("metricKeyDataServiceRaw", MetricKeyDataServiceCassandraImpl.class);
        if (impl == null) {
            throw new RuntimeException("cannot get MetricKeyDataServiceCassandraImpl");
        }
        ExecutorService executor = SpringService.getInstance().getBean("executorService", ExecutorService.class);
        // The dump runs on the shared executor, so this operation returns once the task is queued,
        // before the file is written; a failure inside the task is not reported to the JMX caller.
        executor.submit(new Runnable() {
            @Override
            public void run() {
                impl.dumpLRUCache(outputFile);
            }
        });
    }

    @Override
    @ManagedOperation(description = "turn on metric id to key tracking")
    @ManagedOperationParameters({
            @ManagedOperationParameter(
                    name = "outputFile",
                    description = "location of the output file on suitevm"
            ),
            @ManagedOperationParameter(
                    name = "sampling percent ratio",
                    description = "percent of cache load to sample"
            )
    })
    public void logLRUCacheLoad(final String outputFile, int percent) {
        // Only percent is passed on to the service; outputFile appears just in this log line.
        logger.warn("receive a command to log LRU cache miss to file:" + outputFile + ", percent:" + percent);
        MetricKeyDataServiceCassandraImpl impl = SpringService.getInstance().getBean("metricKeyDataServiceRaw", MetricKeyDataServiceCassandraImpl.class);
        if (impl == null) {
            throw new RuntimeException("cannot get MetricKeyDataServiceCassandraImpl");
        }
        impl.enableCacheMissProfiling(percent);
    }

    @Override
    @ManagedOperation(description = "disable cache miss profiling")
    public void disableLRUCacheLoad() {
        // The lookup and null check are the same as in the enabling call, so a missing bean makes
        // the JMX operation fail with an exception.
        MetricKeyDataServiceCassandraImpl impl = SpringService.getInstance().getBean("metricKeyDataServiceRaw", MetricKeyDataServiceCassandraImpl.class);
        if (impl == null) {
            throw new RuntimeException("cannot get MetricKeyDataServiceCassandraImpl");
        }
        impl.disableCacheMissProfiling();
    }
}
