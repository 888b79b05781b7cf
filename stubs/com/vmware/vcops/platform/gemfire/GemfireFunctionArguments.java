// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.platform.gemfire;

import java.io.Serializable;

import com.vmware.vcops.platform.api.UserContext;

/**
 * What a call through {@link GemfireFunctionHandler} carries: the function name
 * ("Interface.method"), the arguments and the caller's user context.
 */
public class GemfireFunctionArguments implements Serializable {

    private static final long serialVersionUID = 1L;

    private String functionName;
    private final Object[] args;
    private final UserContext userContext;

    private GemfireFunctionArguments(String functionName, Object[] args, UserContext userContext) {
        this.functionName = functionName;
        this.args = (args != null) ? args : new Object[0];
        this.userContext = userContext;
    }

    public static GemfireFunctionArguments create(Object[] args, UserContext userContext) {
        return new GemfireFunctionArguments(null, args, userContext);
    }

    static GemfireFunctionArguments create(String functionName, Object[] args, UserContext userContext) {
        return new GemfireFunctionArguments(functionName, args, userContext);
    }

    String getFunctionName() {
        return functionName;
    }

    void setFunctionName(String functionName) {
        this.functionName = functionName;
    }

    Object[] getArgs() {
        return args;
    }

    UserContext getUserContext() {
        return userContext;
    }
}
