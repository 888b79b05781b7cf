// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.platform.api.model.common.result;

import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.api.PlatformTracer;

/**
 * A {@link PlatformResult} that carries a value when it succeeded.
 */
public class Result<T> extends PlatformResult {

    private static final long serialVersionUID = 1L;

    private T value;

    public Result() {
    }

    public Result(T value) {
        this.value = value;
    }

    public static <T> Result<T> success(T value) {
        return new Result<T>(value);
    }

    public static <T> Result<T> failure(PlatformTracer tracer, String errorMessage) {
        Result<T> result = new Result<T>();
        result.addErrorMessage(errorMessage);
        result.setTracer(tracer);
        return result;
    }

    public T getValue() {
        return value;
    }

    @Override
    public String toString() {
        return isSucceeded() ? "Result[" + value + "]" : super.toString();
    }
}
