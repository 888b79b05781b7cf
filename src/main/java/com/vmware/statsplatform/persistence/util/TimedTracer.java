package com.vmware.statsplatform.persistence.util;

import java.util.Stack;

import org.apache.log4j.Logger;

/**
 * This class tracks the rough amount of time an operation takes. <p/> <p>Example usage:</p> <code> TimedTracer
 * TIMED_TRACER = new TimedTracer(logger); public void testOnPerformance() {   TestService service = new TestService();   TIMED_TRACER.startTracing("performance testing");   for (int i = 0; i <
 * 10000; i++)   {       TIMED_TRACER.startTracing(i + " simple test");       service.simpleTest();       TIMED_TRACER.endTracing();   }   TIMED_TRACER.endTracing(); } </code> <p/> <p><b>Note:</b> This also
 * nests operations, see above snippet. </p> <p/> <p>Each finished operation is logged at INFO level as:</p> <code>
 * performance testing execution time = 34575 msec </code>
 */
public class TimedTracer {
    private static class TraceInfo {
        TraceInfo(String info) {
            this.info = info;
            timeStamp = System.currentTimeMillis();
        }
        String info;
        long timeStamp;
    }

    private final Logger logger;
    /**
     * endTracing closes the most recently started trace, so nested traces must end in reverse
     * order.
     */
    private Stack<TraceInfo> traces = new Stack<>();

    public TimedTracer(Logger logger) {
        this.logger = logger;
    }

    public void startTracing(String info) {
        traces.add(new TraceInfo(info));
    }

    /**
     * An unmatched endTracing warns and returns instead of throwing. Durations use wall-clock
     * time, so clock changes can skew them.
     */
    public void endTracing() {
        if (traces.isEmpty()) {
            logger.warn("no more traces");
            return;
        }
        TraceInfo current = traces.pop();
        long now = System.currentTimeMillis();
        logger.info(current.info + " execution time = " + (now - current.timeStamp) + " msec");
    }
}
