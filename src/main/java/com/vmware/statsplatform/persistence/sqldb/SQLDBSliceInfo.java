package com.vmware.statsplatform.persistence.sqldb;

import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

//In-memory representation of xDB slice information.
//This class will be serialized/deserialized to the Gemfire replicated
//cache, which keeps track of the SQLDB slice information in the cluster.
//The slice information includes
// - By design, the key is one of "master" and "replica" string, used
//in the secondary cache.
// - Gemfire name of the node,
// - xdb connection string.
public class SQLDBSliceInfo implements Serializable {

    private static final Logger logger = LoggerFactory.getLogger(SQLDBSliceInfo.class);
    /**
     * Instances travel through a replicated cache, so changing this id breaks reading entries
     * written by nodes with the old class.
     */
    private static final long serialVersionUID = 3623322456384325341L;
    /**
     * The constructor always sets status, so the INITIALIZED field default only matters for
     * instances not built by that constructor.
     */
    public static int INITIALIZING = 0;
    public static int INITIALIZED = 1;
    String gemfireName;
    String hostName;
    String sqlConnectorString;
    int status  = INITIALIZED;
    /**
     * Final with no setter, unlike the other fields, so it keeps the value given at construction.
     */
    private final Long timestamp;

    public SQLDBSliceInfo(String gemfireName, String hostName, String sqlConnectorString, int status,long timestamp) {
        // The guard skips building the long message string when debug logging is off.
        if (logger.isDebugEnabled()) {
            logger.debug("XDBSliceInfo settings. gemfireName:" + gemfireName + ", hostName:" + hostName + ", sqlConnectorString:"
                    + sqlConnectorString + ", status:" + status + ", timestamp:" + timestamp);
        }
        this.gemfireName = gemfireName;
        this.hostName = hostName;
        this.sqlConnectorString = sqlConnectorString;
        this.status = status;
        this.timestamp = timestamp;
    }

    public String getGemfireName() {
        return gemfireName;
    }
    public void setGemfireName(String gemfireName) {
        this.gemfireName = gemfireName;
    }
    public String getHostName() {
        return hostName;
    }
    public void setHostName(String hostName) {
        this.hostName = hostName;
    }
    public String getSqlConnectorString() {
        return sqlConnectorString;
    }
    public void setSqlConnectorString(String sqlConnectorString) {
        this.sqlConnectorString = sqlConnectorString;
    }
    public int getStatus() {
        return status;
    }
    public void setStatus(int status) {
        this.status = status;
    }
    public Long getTimestamp() {
        return timestamp;
    }
}
