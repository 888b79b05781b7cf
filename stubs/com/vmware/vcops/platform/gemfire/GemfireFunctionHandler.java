// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.platform.gemfire;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.geode.cache.execute.Function;
import org.apache.geode.cache.execute.FunctionContext;
import org.apache.geode.cache.execute.FunctionService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.vmware.vcops.platform.api.UserContext;
import com.vmware.vcops.platform.api.UserContextHolder;
import com.vmware.vcops.platform.common.sharding.ShardingManager;

/**
 * Serves calls to registered objects as a Geode function. An object is registered under the
 * simple names of its interfaces and classes; a call names "Name.method" and its arguments, and
 * the handler invokes that method on the object registered under Name. The handler registers
 * itself with Geode's FunctionService, so {@link GemfireFunctionExecutor} reaches it on any member.
 */
public class GemfireFunctionHandler implements Function<Object> {

    private static final long serialVersionUID = 1L;

    private static final Logger logger = LoggerFactory.getLogger(GemfireFunctionHandler.class);

    /** Id of the Geode function. */
    public static final String FUNCTION_ID = "PlatformGemfireFunctionHandler";

    /** What one call answers: the value, or the failure. */
    public static class Reply implements Serializable {

        private static final long serialVersionUID = 1L;

        final Object value;
        final boolean voidMethod;
        final Class<?> returnType;
        final String errorMessage;
        final Throwable error;

        Reply(Object value, boolean voidMethod, Class<?> returnType, String errorMessage, Throwable error) {
            this.value = value;
            this.voidMethod = voidMethod;
            this.returnType = returnType;
            this.errorMessage = errorMessage;
            this.error = error;
        }

        public boolean isSucceeded() {
            return errorMessage == null;
        }

        public Object getValue() {
            return value;
        }

        public String getErrorMessage() {
            return errorMessage;
        }

        public Throwable getError() {
            return error;
        }
    }

    private final transient Map<String, Object> handlers = new ConcurrentHashMap<String, Object>();

    public GemfireFunctionHandler() {
        registerHandler(ShardingManager.getShardingManager());
        FunctionService.registerFunction(this);
    }

    @Override
    public String getId() {
        return FUNCTION_ID;
    }

    @Override
    public boolean hasResult() {
        return true;
    }

    @Override
    public boolean isHA() {
        return false;
    }

    @Override
    public boolean optimizeForWrite() {
        return false;
    }

    /** Registers the object under the simple names of all its interfaces and classes. */
    public void registerHandler(Object handler) {
        if (handler == null) {
            throw new IllegalArgumentException("handler must not be null");
        }
        for (String name : namesOf(handler.getClass())) {
            handlers.put(name, handler);
        }
        logger.info("registered function handler {}", handler.getClass().getName());
    }

    public void registerHandlers(Object... handlerObjects) {
        for (Object handler : handlerObjects) {
            registerHandler(handler);
        }
    }

    private static Set<String> namesOf(Class<?> type) {
        Set<String> names = new LinkedHashSet<String>();
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            if (!c.isAnonymousClass() && !c.isSynthetic()) {
                names.add(c.getSimpleName());
            }
            addInterfaces(c, names);
        }
        return names;
    }

    private static void addInterfaces(Class<?> type, Set<String> names) {
        for (Class<?> i : type.getInterfaces()) {
            names.add(i.getSimpleName());
            addInterfaces(i, names);
        }
    }

    @Override
    public void execute(FunctionContext<Object> context) {
        GemfireFunctionArguments call = (GemfireFunctionArguments) context.getArguments();
        UserContext previous = UserContextHolder.get();
        UserContextHolder.set(call.getUserContext());
        try {
            context.getResultSender().lastResult(invoke(call.getFunctionName(), call.getArgs()));
        } finally {
            UserContextHolder.set(previous);
        }
    }

    /** Calls the named function on this node and returns its reply; never throws. */
    public Reply invoke(String functionName, Object[] args) {
        if (args == null) {
            args = new Object[0];
        }
        int dot = (functionName == null) ? -1 : functionName.lastIndexOf('.');
        if (dot <= 0) {
            return new Reply(null, false, null, "bad function name: " + functionName, null);
        }
        String handlerName = functionName.substring(0, dot);
        String methodName = functionName.substring(dot + 1);
        Object handler = handlers.get(handlerName);
        if (handler == null) {
            return new Reply(null, false, null, "no handler registered for " + handlerName, null);
        }
        Method method = findMethod(handler.getClass(), handlerName, methodName, args);
        if (method == null) {
            return new Reply(null, false, null, "no method " + functionName + " taking " + args.length
                    + " arguments of the given types", null);
        }
        Object[] callArgs = adaptArgs(method.getParameterTypes(), args);
        boolean voidMethod = method.getReturnType() == void.class;
        try {
            Object value = method.invoke(handler, callArgs);
            return new Reply(value, voidMethod, method.getReturnType(), null, null);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            logger.warn("function " + functionName + " failed", cause);
            return new Reply(null, voidMethod, method.getReturnType(),
                    functionName + " failed: " + cause, cause);
        } catch (IllegalAccessException e) {
            return new Reply(null, voidMethod, method.getReturnType(), functionName + " failed: " + e, e);
        }
    }

    /**
     * Finds the public method of that name whose parameters take the arguments; the method of
     * the named interface comes first, and among several the most specific one wins.
     */
    private static Method findMethod(Class<?> type, String handlerName, String methodName, Object[] args) {
        List<Method> candidates = new ArrayList<Method>();
        Class<?> named = findType(type, handlerName);
        if (named != null) {
            collect(named.getMethods(), methodName, args, candidates);
        }
        if (candidates.isEmpty()) {
            collect(type.getMethods(), methodName, args, candidates);
        }
        Method best = null;
        for (Method m : candidates) {
            if (best == null || moreSpecific(m, best)) {
                best = m;
            }
        }
        if (best != null && !java.lang.reflect.Modifier.isPublic(best.getDeclaringClass().getModifiers())) {
            try {
                best.setAccessible(true);
            } catch (RuntimeException e) {
                logger.debug("cannot open method {}", best);
            }
        }
        return best;
    }

    private static Class<?> findType(Class<?> type, String simpleName) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            if (c.getSimpleName().equals(simpleName)) {
                return c;
            }
            Class<?> i = findInterface(c, simpleName);
            if (i != null) {
                return i;
            }
        }
        return null;
    }

    private static Class<?> findInterface(Class<?> type, String simpleName) {
        for (Class<?> i : type.getInterfaces()) {
            if (i.getSimpleName().equals(simpleName)) {
                return i;
            }
            Class<?> found = findInterface(i, simpleName);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static void collect(Method[] methods, String name, Object[] args, List<Method> out) {
        for (Method m : methods) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length
                    && accepts(m.getParameterTypes(), args)) {
                out.add(m);
            }
        }
    }

    private static boolean moreSpecific(Method a, Method b) {
        Class<?>[] pa = a.getParameterTypes();
        Class<?>[] pb = b.getParameterTypes();
        for (int i = 0; i < pa.length; i++) {
            if (!wrap(pb[i]).isAssignableFrom(wrap(pa[i]))) {
                return false;
            }
        }
        return true;
    }

    private static boolean accepts(Class<?>[] params, Object[] args) {
        for (int i = 0; i < params.length; i++) {
            Object arg = args[i];
            if (arg == null) {
                if (params[i].isPrimitive()) {
                    return false;
                }
            } else if (!wrap(params[i]).isInstance(arg) && !(arg instanceof Collection
                    && (params[i] == Set.class || params[i] == List.class))) {
                return false;
            }
        }
        return true;
    }

    /** Turns a collection into the Set or List the parameter asks for. */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    private static Object[] adaptArgs(Class<?>[] params, Object[] args) {
        Object[] out = args.clone();
        for (int i = 0; i < params.length; i++) {
            if (out[i] instanceof Collection && !params[i].isInstance(out[i])) {
                if (params[i] == Set.class) {
                    out[i] = new HashSet((Collection) out[i]);
                } else if (params[i] == List.class) {
                    out[i] = new ArrayList((Collection) out[i]);
                }
            }
        }
        return out;
    }

    private static Class<?> wrap(Class<?> type) {
        if (!type.isPrimitive()) {
            return type;
        }
        if (type == int.class) {
            return Integer.class;
        } else if (type == long.class) {
            return Long.class;
        } else if (type == boolean.class) {
            return Boolean.class;
        } else if (type == double.class) {
            return Double.class;
        } else if (type == float.class) {
            return Float.class;
        } else if (type == short.class) {
            return Short.class;
        } else if (type == byte.class) {
            return Byte.class;
        } else if (type == char.class) {
            return Character.class;
        }
        return Void.class;
    }
}
