package com.vmware.statsplatform.persistence.util;

import com.vmware.statsplatform.persistence.SpringService;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.geode.cache.Cache;
import org.apache.geode.cache.Region;
import org.apache.geode.cache.RegionShortcut;
import org.apache.geode.cache.execute.Function;
import org.apache.geode.cache.execute.FunctionContext;
import org.apache.geode.cache.execute.FunctionService;
import org.apache.geode.distributed.DistributedMember;
import org.apache.log4j.Logger;
import org.springframework.context.ApplicationContext;
import org.springframework.util.ClassUtils;

/**
 * Runs calls that must all happen on one node of the cluster (for example handing out new ids) on
 * that designated node. The first node that initializes the executor with its cache becomes the
 * designated node, recorded in a replicated region; when that node leaves, the next node that
 * asks takes its place.
 * <p>
 * A call is named "Interface.method" and runs on the designated node against the Spring bean
 * that implements that interface, through a cache function that every initialized node registers.
 */
public class RemoteExecutor {
    private static final Logger logger = Logger.getLogger(RemoteExecutor.class);

    static final String FUNCTION_ID = "RemoteExecutor.executeOnDesignatedNode";
    static final String REGION_NAME = "REMOTE_EXECUTOR_DESIGNATED_NODE";
    static final String DESIGNATED_NODE_KEY = "designatedNode";

    private volatile Cache cache;
    private volatile Region<String, String> designatedRegion;

    /**
     * Registers the call function on this node and takes the designated role if no live node
     * holds it.
     */
    public synchronized void init(Cache cache) {
        if (cache == null) {
            throw new IllegalArgumentException("Null cache");
        }
        if (this.cache == cache && designatedRegion != null) {
            return;
        }
        this.cache = cache;
        if (!FunctionService.isRegistered(FUNCTION_ID)) {
            FunctionService.registerFunction(new DesignatedNodeFunction());
        }
        Region<String, String> region = cache.getRegion(REGION_NAME);
        if (region == null) {
            region = cache.<String, String>createRegionFactory(RegionShortcut.REPLICATE).create(REGION_NAME);
        }
        designatedRegion = region;
        logger.info("Remote executor initialized, designated node: " + getDesignatedNodeName()
                + ", this node: " + getMyName());
    }

    /**
     * @return true when calls must be sent to another node
     */
    public boolean remoteNeeded() {
        return !isLeaderNode();
    }

    /**
     * @return true when this node is the designated node
     */
    public boolean isLeaderNode() {
        return getMyName().equals(getDesignatedNodeName());
    }

    /**
     * @return the names of all members of the cluster, this node included
     */
    public Set<String> getLiveMemberNames() {
        Cache c = checkInitialized();
        Set<String> names = new HashSet<String>();
        names.add(nameOf(c.getDistributedSystem().getDistributedMember()));
        for (DistributedMember member : c.getDistributedSystem().getAllOtherMembers()) {
            names.add(nameOf(member));
        }
        return names;
    }

    /**
     * Runs the call named "Interface.method" with the given arguments on the designated node and
     * returns its result. A failure of the call there is thrown here as a RuntimeException.
     */
    public Object executeOnDesignatedNode(String functionName, Object... args) {
        Cache c = checkInitialized();
        String designated = getDesignatedNodeName();
        DistributedMember target = null;
        DistributedMember self = c.getDistributedSystem().getDistributedMember();
        if (designated.equals(nameOf(self))) {
            target = self;
        } else {
            for (DistributedMember member : c.getDistributedSystem().getAllOtherMembers()) {
                if (designated.equals(nameOf(member))) {
                    target = member;
                    break;
                }
            }
        }
        if (target == null) {
            throw new IllegalStateException("Designated node is not a live member: " + designated);
        }
        Object[] callArgs = args == null ? new Object[0] : args;
        List<?> results = (List<?>) FunctionService.onMember(target)
                .setArguments(new Object[] {functionName, callArgs})
                .execute(FUNCTION_ID).getResult();
        Object result = (results == null || results.isEmpty()) ? null : results.get(0);
        if (result instanceof Throwable) {
            throw new RuntimeException("Call failed on designated node " + designated + ": " + functionName,
                    (Throwable) result);
        }
        return result;
    }

    /**
     * The recorded designated node, after taking the role for this node when none is recorded or
     * the recorded one is no longer a member.
     */
    private String getDesignatedNodeName() {
        Region<String, String> region = designatedRegion;
        if (region == null) {
            throw new IllegalStateException("RemoteExecutor not initialized");
        }
        String myName = getMyName();
        String current = region.putIfAbsent(DESIGNATED_NODE_KEY, myName);
        if (current == null) {
            return myName;
        }
        if (!current.equals(myName) && !getLiveMemberNames().contains(current)) {
            if (region.replace(DESIGNATED_NODE_KEY, current, myName)) {
                logger.info("Designated node " + current + " left, this node takes its place: " + myName);
                return myName;
            }
            return region.get(DESIGNATED_NODE_KEY);
        }
        return current;
    }

    private String getMyName() {
        return nameOf(checkInitialized().getDistributedSystem().getDistributedMember());
    }

    private Cache checkInitialized() {
        Cache c = cache;
        if (c == null) {
            throw new IllegalStateException("RemoteExecutor not initialized");
        }
        return c;
    }

    private static String nameOf(DistributedMember member) {
        String name = member.getName();
        return (name == null || name.isEmpty()) ? member.getId() : name;
    }

    /**
     * Runs a call on the node it is sent to: finds the Spring bean implementing the named
     * interface and invokes the named method with the arguments. The result, or the failure, is
     * sent back.
     */
    static class DesignatedNodeFunction implements Function<Object[]> {
        private static final long serialVersionUID = 1L;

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

        @Override
        public void execute(FunctionContext<Object[]> context) {
            Object[] in = context.getArguments();
            String functionName = (String) in[0];
            Object[] args = (Object[]) in[1];
            Object result;
            try {
                result = invoke(functionName, args);
            } catch (InvocationTargetException e) {
                logger.error("Call failed: " + functionName, e.getCause());
                result = e.getCause();
            } catch (Exception e) {
                logger.error("Call failed: " + functionName, e);
                result = e;
            }
            context.getResultSender().lastResult(result);
        }

        static Object invoke(String functionName, Object[] args) throws Exception {
            int dot = functionName.lastIndexOf('.');
            if (dot <= 0) {
                throw new IllegalArgumentException("Call name is not Interface.method: " + functionName);
            }
            String interfaceName = functionName.substring(0, dot);
            String methodName = functionName.substring(dot + 1);
            ApplicationContext ctx = SpringService.getInstance().getSpringContext();
            for (String beanName : ctx.getBeanDefinitionNames()) {
                Class<?> type = ctx.getType(beanName);
                if (type == null) {
                    continue;
                }
                for (Class<?> iface : ClassUtils.getAllInterfacesForClassAsSet(type)) {
                    if (!iface.getSimpleName().equals(interfaceName)) {
                        continue;
                    }
                    Method method = findMethod(iface, methodName, args);
                    if (method != null) {
                        return method.invoke(ctx.getBean(beanName), args);
                    }
                }
            }
            throw new IllegalArgumentException("No bean handles the call: " + functionName);
        }

        private static Method findMethod(Class<?> iface, String methodName, Object[] args) {
            for (Method m : iface.getMethods()) {
                if (!m.getName().equals(methodName) || m.getParameterCount() != args.length) {
                    continue;
                }
                Class<?>[] types = m.getParameterTypes();
                boolean fits = true;
                for (int i = 0; i < types.length && fits; i++) {
                    fits = args[i] == null ? !types[i].isPrimitive()
                            : ClassUtils.resolvePrimitiveIfNecessary(types[i]).isInstance(args[i]);
                }
                if (fits) {
                    return m;
                }
            }
            return null;
        }
    }
}
