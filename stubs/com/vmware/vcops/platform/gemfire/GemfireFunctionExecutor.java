// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.platform.gemfire;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.geode.cache.Cache;
import org.apache.geode.cache.CacheFactory;
import org.apache.geode.cache.execute.FunctionService;
import org.apache.geode.cache.execute.ResultCollector;
import org.apache.geode.distributed.DistributedMember;
import org.apache.geode.distributed.DistributedSystem;

import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.api.UserContext;

/**
 * Runs functions of {@link GemfireFunctionHandler} through Geode's FunctionService on members of
 * the running cache. A group that no member has joined falls back to this member, which then
 * plays every role (one machine).
 */
public final class GemfireFunctionExecutor {

    private GemfireFunctionExecutor() {
    }

    public static List<?> onMembers(String functionName, String group, UserContext userContext, Object[] args) {
        return onMembers(functionName, group, GemfireFunctionArguments.create(functionName, args, userContext));
    }

    /**
     * Runs the function on every member of the group; one result a member: the function's value,
     * a succeeded PlatformResult for a void method, or an error PlatformResult.
     */
    public static List<?> onMembers(String functionName, String group, GemfireFunctionArguments args) {
        List<GemfireFunctionHandler.Reply> replies = execute(groupMembers(group), functionName, args);
        List<Object> results = new ArrayList<Object>(replies.size());
        for (GemfireFunctionHandler.Reply reply : replies) {
            results.add(toPlatformValue(reply, PlatformResult.class));
        }
        return results;
    }

    /** The reply as a value, with a failure or a void method turned into a result of that type. */
    @SuppressWarnings("unchecked")
    public static <T extends PlatformResult> Object toPlatformValue(GemfireFunctionHandler.Reply reply,
            Class<T> resultType) {
        Class<? extends PlatformResult> type = resultType;
        if (reply.returnType != null && resultType.isAssignableFrom(reply.returnType)) {
            type = (Class<? extends PlatformResult>) reply.returnType;
        }
        if (!reply.isSucceeded()) {
            return PlatformResult.createErrorResult(type, reply.errorMessage, reply.error, null);
        }
        if (reply.voidMethod) {
            return newResult(type);
        }
        if (reply.value instanceof PlatformResult && !resultType.isInstance(reply.value)) {
            // a plain result where the caller asks for a result type: the same outcome in that type
            PlatformResult plain = (PlatformResult) reply.value;
            PlatformResult asked = newResult(type);
            asked.merge(plain);
            asked.setTracer(plain.getTracer());
            return asked;
        }
        return reply.value;
    }

    private static PlatformResult newResult(Class<? extends PlatformResult> type) {
        try {
            return type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            return new PlatformResult();
        }
    }

    /** The running cache of this JVM. */
    public static Cache getCache() {
        return CacheFactory.getAnyInstance();
    }

    /** The members of the group, or this member when none has joined it. */
    public static Set<DistributedMember> groupMembers(String group) {
        DistributedSystem ds = getCache().getDistributedSystem();
        Set<DistributedMember> members = (group == null) ? null : ds.getGroupMembers(group);
        if (members == null || members.isEmpty()) {
            members = Collections.singleton(ds.getDistributedMember());
        }
        return members;
    }

    /** Runs the function on the given members and returns their replies. */
    @SuppressWarnings("unchecked")
    public static List<GemfireFunctionHandler.Reply> execute(Collection<DistributedMember> members,
            String functionName, GemfireFunctionArguments args) {
        args.setFunctionName(functionName);
        if (members.isEmpty()) {
            return Collections.emptyList();
        }
        Set<DistributedMember> targets = new HashSet<DistributedMember>(members);
        ResultCollector<?, ?> collector = FunctionService.onMembers(targets).setArguments(args)
                .execute(GemfireFunctionHandler.FUNCTION_ID);
        List<Object> raw = (List<Object>) collector.getResult();
        List<GemfireFunctionHandler.Reply> replies = new ArrayList<GemfireFunctionHandler.Reply>(raw.size());
        for (Object o : raw) {
            if (o instanceof GemfireFunctionHandler.Reply) {
                replies.add((GemfireFunctionHandler.Reply) o);
            } else if (o instanceof Throwable) {
                replies.add(new GemfireFunctionHandler.Reply(null, false, null, String.valueOf(o), (Throwable) o));
            }
        }
        return replies;
    }
}
