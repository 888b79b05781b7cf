package com.vmware.statsplatform.persistence;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * XDBTransaction - A top level class for the concept of XDB transactions
 * 
 */
public class XDBTransaction {
    static Logger logger = LoggerFactory.getLogger(XDBTransaction.class);
    
    /**
     * CallbackInfo - stores callback information which is used to execute the
     * callback function
     * 
     */
    public static class CallbackInfo {
        public ITransactionCallback callback;
        public Object[] args;
    }
    
    /**
     * This field is private and has no setter in this class, so isOwner() reports false unless
     * code here assigns it.
     */
    private boolean owner = false;
    
    public boolean isOwner() {
        return owner;
    }
}
