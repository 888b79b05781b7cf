/*
 * An AOP Alliance method interceptor that times calls whose key, SimpleClassName#methodName, fully
 * matches a regular expression set at runtime, and hands one PerformanceData record per matched
 * call to an IStatsLogger. Timing is on while the pattern is non-null. Argument tracing also needs
 * traceArguments set, and it stores each argument's string form as a JSON array in the record's
 * context. The setters and disable change this shared state while calls are in flight.
 */
package com.vmware.statsplatform.persistence.util.performance;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;

public class CallInterceptor implements MethodInterceptor {
    /**
     * A null pattern means tracking is off; setRegularExpression sets it and disable(true) clears
     * it.
     */
    Pattern regExpression = null;
    boolean traceArguments = false;
    private IStatsLogger logger = null;
    /**
     * One instance is shared by all interceptors; with HTML escaping off, characters such as < and
     * = in argument strings stay literal in the JSON.
     */
    private static Gson gson = new GsonBuilder().disableHtmlEscaping().create();

    public CallInterceptor(IStatsLogger logger) {
        this.logger = logger;
    }

    public void setRegularExpression(String exp) {
        regExpression = Pattern.compile(exp);
    }

    public void setTraceArguments(boolean traceArguments) {
        this.traceArguments = traceArguments;
    }

    /**
     * With bAll false only argument tracing stops and timing goes on; in both cases the logger is
     * told, so it can drop buffered data.
     */
    public void disable(boolean bAll) {
        traceArguments = false;
        if (bAll) {
            regExpression = null;
        }
        logger.handleDisableLogging();
    }

    public boolean isEnabledForTiming() {
        return (regExpression != null);
    }

    public boolean isEnabledForTrace() {
        return (regExpression != null && traceArguments);
    }

    /**
     * The size comes first, then each element: a list holding a and b gives "collection size =
     * 2,a,b", and null gives an empty string.
     */
    private String getStringForCollectionObject(Collection c) {
        StringBuilder builder = new StringBuilder();
        if (c != null) {
            builder.append("collection size = ").append(c.size());
            for (Object o : c) {
                builder.append(",").append(String.valueOf(o));
            }
        }
        return builder.toString();
    }

    public Object invoke(MethodInvocation method) throws Throwable {
        PerformanceData data = null;
        try {
            // The field is read once into a local, so a concurrent disable between the null check
            // and the matcher cannot cause a NullPointerException.
            Pattern pattern = regExpression;
            if (pattern != null) {
                String className = method.getThis().getClass().getSimpleName();
                String methodName = method.getMethod().getName();
                String key = className + "#" + methodName;
                // matches requires the whole key to match, so the key Foo#bar is matched by .*#bar
                // but not by bar.
                if (pattern.matcher(key).matches()) {
                    //Performance Collecting is enabled.
                    data = new PerformanceData();
                    data.key = key;
                    data.begin = System.currentTimeMillis();
                    if (traceArguments) {
                        List<String> argumentsList = new ArrayList<>();
                        int idx = 0;
                        for (Object arg : method.getArguments()) {
                            // For example, the arguments null and 5 become ["arg0:NULL","arg1:5"].
                            String prefix = "arg" + idx + ":";
                            if (arg == null) {
                                argumentsList.add(prefix + "NULL");
                            } else if (arg instanceof Collection) {
                                argumentsList.add(prefix + getStringForCollectionObject((Collection) arg));
                            } else {
                                argumentsList.add(prefix + arg.toString());
                            }
                            idx++;
                        }
                        data.context = gson.toJson(argumentsList);
                    }
                }
            }
            // begin was taken before the arguments were rendered, so the recorded duration covers
            // that work as well as the call itself.
            return method.proceed();
        } finally {
            // This runs even when proceed throws, so failed calls are logged too; unmatched calls
            // leave data null and skip logging.
            if (data != null) {
                data.timeTaken = System.currentTimeMillis() - data.begin;
                logger.logData(data);
            }
        }

    }

}
