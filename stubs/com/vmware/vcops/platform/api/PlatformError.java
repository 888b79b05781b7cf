// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.platform.api;

import java.io.Serializable;

/**
 * One error held by a {@link PlatformResult}: a message and, where there was one, the cause.
 */
public class PlatformError implements Serializable {

    private static final long serialVersionUID = 1L;

    public String message;

    public Throwable throwable;

    public PlatformError() {
    }

    public PlatformError(String message, Throwable throwable) {
        this.message = message;
        this.throwable = throwable;
    }

    public String getMessage() {
        if (message == null && throwable != null) {
            return throwable.getMessage();
        }
        return message;
    }

    @Override
    public String toString() {
        return getMessage();
    }
}
