package com.vmware.statsplatform.persistence.sqldb;

//role of SQLDB
public enum SQLDBRole {
    /**
     * Election only counts MASTER and REPLICA entries; CLIENT entries are never picked as master
     * there.
     */
    MASTER, REPLICA, CLIENT
}
