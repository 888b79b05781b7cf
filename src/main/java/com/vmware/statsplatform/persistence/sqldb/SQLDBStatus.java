package com.vmware.statsplatform.persistence.sqldb;

import java.io.Serializable;

//the information about SQLDB that will be
//serialized/deserialized to the Gemfire replicated
//cache, which keeps track of all SQLDB's.
//this class stores all sqldb status information
public class SQLDBStatus implements Serializable {
    /**
     * Changing this id breaks reading status objects already stored in the replicated cache.
     */
    private static final long serialVersionUID = 8462331584548085327L;
    int failureCount=0;
    /**
     * Starts at construction time, before any failure count is recorded.
     */
    Long lastUpdated=getCurrentTimestamp();
    boolean isMonitored=false;
    
    /**
     * Refreshes lastUpdated as well, so it records when the count was last written, even if the
     * value is unchanged.
     */
    protected void updateFailureCount(int failureCount) {
        this.failureCount=failureCount;
        lastUpdated=getCurrentTimestamp();
    }
    
    private Long getCurrentTimestamp() {
        return Long.valueOf(System.currentTimeMillis());
    }

    public int getFailureCount() {
        return this.failureCount;
    }

    public Long getLastUpdated() {
        return this.lastUpdated;
    }

    protected boolean isMonitored() {
        return this.isMonitored;
    }

    protected void setIfMonitored(boolean isMonitored) {
        this.isMonitored=isMonitored;
    }
}
