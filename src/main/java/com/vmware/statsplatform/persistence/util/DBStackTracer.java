package com.vmware.statsplatform.persistence.util;

import com.vmware.vcops.platform.utils.ExceptionUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Used for debug DB access code
 */
public class DBStackTracer implements Runnable {
	static Logger logger = LoggerFactory.getLogger("CallTracer");
    ConcurrentHashMap<String,Integer> traceMap = new ConcurrentHashMap<String,Integer>();
    private boolean callTraceEnabled = false;
    private int callTracePeriodInMinute = 20;
    private ScheduledThreadPoolExecutor executor = null;
    
    /**
     * Nothing is scheduled when tracing is disabled. When enabled, an executor must be set first.
     */
    public void init(){
        if(!callTraceEnabled) return;

        // First dump after 5 minutes, then every callTracePeriodInMinute minutes.
        executor.scheduleAtFixedRate(this, 5, callTracePeriodInMinute, TimeUnit.MINUTES);
    }
    
    /**
     * @return the callTraceEnabled
     */
    public boolean isCallTraceEnabled() {
        return callTraceEnabled;
    }
    /**
     * @param callTraceEnabled the callTraceEnabled to set
     */
    public void setCallTraceEnabled(boolean callTraceEnabled) {
        this.callTraceEnabled = callTraceEnabled;
    }
    /**
     * @return the callTracePeriodInMinute
     */
    public int getCallTracePeriodInMinute() {
        return callTracePeriodInMinute;
    }
    /**
     * @param callTracePeriodInMinute the callTracePeriodInMinute to set
     */
    public void setCallTracePeriodInMinute(int callTracePeriodInMinute) {
        this.callTracePeriodInMinute = callTracePeriodInMinute;
    }
    
    /**
     * @return the executor
     */
    public ScheduledThreadPoolExecutor getExecutor() {
        return executor;
    }
    /**
     * @param executor the executor to set
     */
    public void setExecutor(ScheduledThreadPoolExecutor executor) {
        this.executor = executor;
    }
    public void trace(){
        if (!callTraceEnabled) return;
        
        // The full stack text is the map key, so calls along the same path are counted together.
        String callStack = ExceptionUtils.getFullStackTrace(new Throwable());
        Integer count;
        do {
            count = traceMap.putIfAbsent(callStack, 1);
            if(count == null) return;
        } while(!traceMap.replace(callStack, count, count.intValue() + 1));
    }

    
    @Override
    public void run() {
        // Logs each distinct stack with its count, removing each entry as it is logged, so each dump
        // covers only the calls since the previous dump.
        for(String key : traceMap.keySet()){
        	Integer count = traceMap.remove(key);
        	if(count == null) continue;
        	logger.info("******************************************");
        	logger.info("COUNT:" + count);
        	logger.info("STACK TRACE:" + key);
        }
    }
}
