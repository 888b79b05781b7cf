// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.platform.api;

import com.vmware.vcops.common.l10n.LocalizedMsg;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Outcome of a platform call: succeeded when it holds no error. Results of several parts (shards)
 * are combined with {@link #merge}; such a result failed completely only when no part succeeded.
 */
public class PlatformResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<PlatformError> errors;

    private boolean partlySucceeded;

    private PlatformTracer tracer;

    public PlatformResult() {
    }

    public PlatformResult(String errorMessage, PlatformTracer parentTracer) {
        addErrorMessage(errorMessage);
        this.tracer = parentTracer;
    }

    public PlatformResult(LocalizedMsg errorMessage, PlatformTracer parentTracer) {
        this(errorMessage == null ? (String) null : errorMessage.toString(), parentTracer);
    }

    /**
     * Makes an error result of the given type (which needs a public no-argument constructor).
     */
    public static <T extends PlatformResult> T createErrorResult(Class<T> type, String errorMessage,
            PlatformTracer tracer) {
        return createErrorResult(type, errorMessage, null, tracer);
    }

    public static <T extends PlatformResult> T createErrorResult(Class<T> type, String errorMessage,
            Throwable throwable, PlatformTracer tracer) {
        T result;
        try {
            result = type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot create result of " + type, e);
        }
        result.addError(new PlatformError(errorMessage, throwable));
        result.setTracer(tracer);
        return result;
    }

    public void addErrorMessage(String message) {
        addError(new PlatformError(message, null));
    }

    public void addError(PlatformError error) {
        if (errors == null) {
            errors = new ArrayList<PlatformError>();
        }
        errors.add(error);
    }

    /** The errors, or null when there are none. */
    public List<PlatformError> getErrors() {
        return errors;
    }

    public boolean isSucceeded() {
        return errors == null || errors.isEmpty();
    }

    public boolean anyFailure() {
        return !isSucceeded();
    }

    public boolean isFailedCompletely() {
        return anyFailure() && !partlySucceeded;
    }

    /** Adds the other result's errors to this one; a succeeded part keeps this from a complete failure. */
    public void merge(PlatformResult other) {
        if (other == null) {
            return;
        }
        if (other.isSucceeded() || other.partlySucceeded) {
            partlySucceeded = true;
        }
        if (other.errors != null) {
            for (PlatformError error : other.errors) {
                addError(error);
            }
        }
        if (tracer != null) {
            tracer.add(other.tracer);
        }
    }

    /** All error messages joined by "; ", or null when there is none. */
    public String getErrorMessage() {
        if (isSucceeded()) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (PlatformError error : errors) {
            if (sb.length() > 0) {
                sb.append("; ");
            }
            sb.append(error.getMessage());
        }
        return sb.toString();
    }

    public String formatErrorMessage(String prefix) {
        String message = getErrorMessage();
        return (prefix == null ? "" : prefix) + (message == null ? "" : message);
    }

    public PlatformTracer getTracer() {
        return tracer;
    }

    public void setTracer(PlatformTracer tracer) {
        this.tracer = tracer;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + (isSucceeded() ? "[succeeded]" : "[" + getErrorMessage() + "]");
    }
}
