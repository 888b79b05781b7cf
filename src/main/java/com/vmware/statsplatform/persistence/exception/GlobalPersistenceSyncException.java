package com.vmware.statsplatform.persistence.exception;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Syncing or recovering the blobs of the global key-value store failed; carries every error met
 * on the way.
 */
public class GlobalPersistenceSyncException extends Exception {

    private static final long serialVersionUID = 1L;

    private final List<Throwable> errors;

    public GlobalPersistenceSyncException(String message, Collection<? extends Throwable> errors) {
        super(message);
        this.errors = errors == null ? new ArrayList<Throwable>() : new ArrayList<Throwable>(errors);
    }

    public List<Throwable> getErrors() {
        return errors;
    }
}
