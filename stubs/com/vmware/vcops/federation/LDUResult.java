// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.federation;

import java.io.Serializable;

import com.vmware.vcops.platform.common.LDUID;

/**
 * What one LDU answered to a federated call: its value, or why it failed.
 */
public class LDUResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private final LDUID lduId;
    private final boolean succeeded;
    private final Object singleResult;
    private final String errMsg;

    private LDUResult(LDUID lduId, boolean succeeded, Object singleResult, String errMsg) {
        this.lduId = lduId;
        this.succeeded = succeeded;
        this.singleResult = singleResult;
        this.errMsg = errMsg;
    }

    public static LDUResult success(LDUID lduId, Object value) {
        return new LDUResult(lduId, true, value, null);
    }

    public static LDUResult failure(LDUID lduId, String errMsg) {
        return new LDUResult(lduId, false, null, errMsg);
    }

    public LDUID getLDUId() {
        return lduId;
    }

    public boolean isSucceeded() {
        return succeeded;
    }

    public Object getSingleResult() {
        return singleResult;
    }

    public String getErrMsg() {
        return errMsg;
    }
}
