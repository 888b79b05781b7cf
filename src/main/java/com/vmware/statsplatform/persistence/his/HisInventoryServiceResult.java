/*
 * Reports the outcome of an inventory service call as a list of errors, where success means the
 * list is null or empty. The no-argument constructor therefore yields a success, while the message
 * and single-error constructors wrap one error in an immutable one-element list and so yield a
 * failure.
 */
package com.vmware.statsplatform.persistence.his;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

public class HisInventoryServiceResult implements Serializable {
    private static final long serialVersionUID = 1838947059176368116L;

    private final List<HisInventoryServiceError> errors;

    public HisInventoryServiceResult() {
        this.errors = null;
    }

    public HisInventoryServiceResult(String errorMessage) {
        this(new HisInventoryServiceError(errorMessage));
    }

    public HisInventoryServiceResult(HisInventoryServiceError error) {
        this(Collections.singletonList(error));
    }

    public HisInventoryServiceResult(List<HisInventoryServiceError> errors) {
        this.errors = errors;
    }

    public boolean isFailed() {
        return !isSucceeded();
    }

    public boolean isSucceeded() {
        return (getErrors() == null || getErrors().isEmpty());
    }

    public List<HisInventoryServiceError> getErrors() {
        return errors;
    }
}
