/*
 * Pairs an optional text message with an optional XDBError.
 */
package com.vmware.statsplatform.persistence.his;

import com.vmware.statsplatform.persistence.exception.XDBError;

import java.io.Serializable;

public class HisInventoryServiceError implements Serializable {
    private static final long serialVersionUID = 5087887224115845943L;

    private final String message;
    private final XDBError error;

    /**
     * The single-argument constructors delegate with the other part null, so either getter can
     * return null.
     */
    public HisInventoryServiceError(String message) {
        this(message, null);
    }

    public HisInventoryServiceError(XDBError error) {
        this(null, error);
    }

    public HisInventoryServiceError(String message, XDBError error) {
        this.message = message;
        this.error = error;
    }

    public String getMessage() {
        return message;
    }

    public XDBError getError() {
        return error;
    }
}
