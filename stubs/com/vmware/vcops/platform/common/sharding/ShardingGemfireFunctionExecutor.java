// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.platform.common.sharding;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.geode.cache.Region;
import org.apache.geode.distributed.DistributedMember;
import org.apache.geode.distributed.DistributedSystem;

import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.api.UserContextHolder;
import com.vmware.vcops.platform.api.model.common.result.Shards;
import com.vmware.vcops.platform.common.ObjectType;
import com.vmware.vcops.platform.common.PlatformEnvironment;
import com.vmware.vcops.platform.common.ResourceShardState;
import com.vmware.vcops.platform.common.XDBDocumentID;
import com.vmware.vcops.platform.gemfire.GemfireFunctionArguments;
import com.vmware.vcops.platform.gemfire.GemfireFunctionExecutor;
import com.vmware.vcops.platform.gemfire.GemfireFunctionHandler;

/**
 * Runs calls of a server interface on the shards that hold the data. A shard is a member of the
 * running Geode cache: this member is the shard named by PlatformEnvironment.getShardInstanceName(),
 * every other member is the shard of its Geode member name. Which shards hold a resource is read
 * from the replicated region RESOURCE_TO_SHARD_REGION; a resource that no shard holds is served by
 * this member. Calls go through Geode's FunctionService to the {@link GemfireFunctionHandler} of
 * the target member, which invokes "Interface.method" on the object registered there.
 */
public class ShardingGemfireFunctionExecutor {

    /** Region that maps an internal resource id to the shards holding the resource. */
    public static final String RESOURCE_SHARD_REGION = "RESOURCE_TO_SHARD_REGION";

    private static final ShardingGemfireFunctionExecutor INSTANCE = new ShardingGemfireFunctionExecutor();

    /** The state of one shard, as a platform result. */
    public static class ShardStateResult extends PlatformResult {

        private static final long serialVersionUID = 1L;

        private ShardState shardState;

        public ShardStateResult() {
        }

        public ShardStateResult(ShardState shardState) {
            this.shardState = shardState;
        }

        /** The state, or UNKNOWN when the shard did not answer. */
        public ShardState getShardState() {
            return (shardState != null) ? shardState : new ShardState(null, ShardState.State.UNKNOWN);
        }
    }

    private ShardingGemfireFunctionExecutor() {
    }

    public static ShardingGemfireFunctionExecutor getGemfireFunctionExecutor() {
        return INSTANCE;
    }

    /** The internal id of the document, or -1 when it has none. */
    public static int getInternalResourceId(XDBDocumentID id) {
        return (id != null && id.getInternalId() != null) ? id.getInternalId().intValue() : -1;
    }

    /** The internal id of the document when it is of one of the types, else -1. */
    public int getInternalResourceId(XDBDocumentID id, ObjectType[] types) {
        if (id == null) {
            return -1;
        }
        if (types != null) {
            boolean match = false;
            for (ObjectType type : types) {
                match |= (type == id.getType());
            }
            if (!match) {
                return -1;
            }
        }
        return getInternalResourceId(id);
    }

    String getLocalShardName() {
        return PlatformEnvironment.getShardInstanceName();
    }

    /** Running shards by name: this member and every other member that has a name. */
    private Map<String, DistributedMember> shardMembers() {
        DistributedSystem ds = GemfireFunctionExecutor.getCache().getDistributedSystem();
        Map<String, DistributedMember> members = new LinkedHashMap<String, DistributedMember>();
        members.put(getLocalShardName(), ds.getDistributedMember());
        for (DistributedMember member : ds.getAllOtherMembers()) {
            String name = member.getName();
            if (name != null && !name.isEmpty() && !members.containsKey(name)) {
                members.put(name, member);
            }
        }
        return members;
    }

    private DistributedMember memberOf(String shardName) {
        if (shardName == null) {
            return null;
        }
        for (Map.Entry<String, DistributedMember> e : shardMembers().entrySet()) {
            if (e.getKey().equalsIgnoreCase(shardName)) {
                return e.getValue();
            }
        }
        return null;
    }

    public Shards getUpShards() {
        List<Shards.Shard> shards = new ArrayList<Shards.Shard>();
        try {
            for (String name : shardMembers().keySet()) {
                shards.add(new Shards.Shard(name));
            }
        } catch (RuntimeException e) {
            return PlatformResult.createErrorResult(Shards.class, "cannot list shards: " + e, e, null);
        }
        Shards result = new Shards();
        result.setShards(shards);
        return result;
    }

    public ShardStateResult getShardState(String shardName) {
        return executeForPlatformResultOnNamedServer(IShardingManagerServer.class, "getLocalShardState",
                ShardStateResult.class, shardName);
    }

    @SuppressWarnings("unchecked")
    private Region<Integer, List<ResourceShardState>> shardRegion() {
        return (Region<Integer, List<ResourceShardState>>) (Region<?, ?>) GemfireFunctionExecutor.getCache()
                .getRegion(RESOURCE_SHARD_REGION);
    }

    /** The shards holding the resource, or null when none is known. */
    public List<ResourceShardState> getResourceShards(int resourceId) {
        Region<Integer, List<ResourceShardState>> region = shardRegion();
        return (region == null) ? null : region.get(Integer.valueOf(resourceId));
    }

    /** True when this member's shard holds the resource (or it is unknown and this is the only shard). */
    public boolean isLocalResource(int resourceId) {
        List<ResourceShardState> shards = (resourceId < 0) ? null : getResourceShards(resourceId);
        if (shards == null || shards.isEmpty()) {
            return shardMembers().size() == 1;
        }
        return holds(shards, getLocalShardName());
    }

    /** True when this member is the shard that serves calls for the resource. */
    public boolean isBestResponder(int resourceId) {
        return getLocalShardName().equals(shardFor(resourceId));
    }

    private static boolean holds(List<ResourceShardState> shards, String shardName) {
        for (ResourceShardState s : shards) {
            if (shardName.equalsIgnoreCase(s.getShardName())) {
                return true;
            }
        }
        return false;
    }

    /** The ids of the resources that this member's shard holds. */
    public Set<Integer> getLocalResources() {
        Set<Integer> result = new HashSet<Integer>();
        Region<Integer, List<ResourceShardState>> region = shardRegion();
        if (region == null) {
            return result;
        }
        String local = getLocalShardName();
        for (Map.Entry<Integer, List<ResourceShardState>> e : region.entrySet()) {
            if (e.getValue() != null && holds(e.getValue(), local)) {
                result.add(e.getKey());
            }
        }
        return result;
    }

    /** The shard that serves a resource: this one when it holds it, else the first listed. */
    private String shardFor(int resourceId) {
        List<ResourceShardState> shards = (resourceId < 0) ? null : getResourceShards(resourceId);
        String local = getLocalShardName();
        if (shards == null || shards.isEmpty() || holds(shards, local)) {
            return local;
        }
        return shards.get(0).getShardName();
    }

    private List<String> shardsFor(int resourceId) {
        List<ResourceShardState> shards = (resourceId < 0) ? null : getResourceShards(resourceId);
        List<String> names = new ArrayList<String>();
        if (shards == null || shards.isEmpty()) {
            names.add(getLocalShardName());
        } else {
            for (ResourceShardState s : shards) {
                names.add(s.getShardName());
            }
        }
        return names;
    }

    /** Runs the function on the named shards; a shard that does not run gives a failed reply. */
    private List<Object> call(Collection<String> shardNames, String functionName, Object[] args,
            Class<? extends PlatformResult> resultType) {
        List<Object> results = new ArrayList<Object>();
        Set<DistributedMember> members = new HashSet<DistributedMember>();
        for (String shardName : shardNames) {
            DistributedMember member = memberOf(shardName);
            if (member == null) {
                results.add(PlatformResult.createErrorResult(resultType, "shard " + shardName + " is not running",
                        null, null));
            } else {
                members.add(member);
            }
        }
        if (!members.isEmpty()) {
            List<GemfireFunctionHandler.Reply> replies = GemfireFunctionExecutor.execute(members, functionName,
                    GemfireFunctionArguments.create(args, UserContextHolder.get()));
            for (GemfireFunctionHandler.Reply reply : replies) {
                results.add(GemfireFunctionExecutor.toPlatformValue(reply, resultType));
            }
        }
        return results;
    }

    private static String name(Class<?> interf, String functionName) {
        return interf.getSimpleName() + "." + functionName;
    }

    @SuppressWarnings("unchecked")
    private static <T> T first(List<Object> results) {
        return results.isEmpty() ? null : (T) results.get(0);
    }

    public <T extends PlatformResult> T executeForPlatformResultOnNamedServer(Class<?> interf, String functionName,
            Class<T> resultType, String shardName, Object... args) {
        return first(call(Collections.singletonList(shardName), name(interf, functionName), args, resultType));
    }

    public <T extends PlatformResult> T executeForPlatformResultForResource(Class<?> interf, String functionName,
            Class<T> resultType, int resourceId, Object... args) {
        return first(call(Collections.singletonList(shardFor(resourceId)), name(interf, functionName), args,
                resultType));
    }

    @SuppressWarnings("unchecked")
    public <T extends PlatformResult> List<T> executeForPlatformResultOnAllResourceServers(Class<?> interf,
            String functionName, Class<T> resultType, int resourceId, Object... args) {
        return (List<T>) (List<?>) call(shardsFor(resourceId), name(interf, functionName), args, resultType);
    }

    @SuppressWarnings("unchecked")
    public <T extends PlatformResult> List<T> executeForPlatformResultOnAll(Class<?> interf, String functionName,
            Class<T> resultType, Object... args) {
        return (List<T>) (List<?>) call(shardMembers().keySet(), name(interf, functionName), args, resultType);
    }

    /**
     * Runs the function once for each shard of the plan, with that shard's items in place of the
     * planned collection among the arguments (the first argument when none is that collection).
     */
    @SuppressWarnings("unchecked")
    public <T extends PlatformResult> List<T> executeForPlatformResultForResourcesOnServer(Class<?> interf,
            String functionName, Class<T> resultType, ShardingExecutionPlan plan, Object... args) {
        List<Object> results = new ArrayList<Object>();
        int slot = 0;
        for (int i = 0; i < args.length; i++) {
            if (args[i] == plan.getData()) {
                slot = i;
                break;
            }
        }
        for (Map.Entry<String, ? extends Collection<?>> e : plan.getPlan().entrySet()) {
            Object[] shardArgs = args.clone();
            if (shardArgs.length > 0) {
                shardArgs[slot] = e.getValue();
            }
            results.addAll(call(Collections.singletonList(e.getKey()), name(interf, functionName), shardArgs,
                    resultType));
        }
        return (List<T>) (List<?>) results;
    }

    /** Runs "Interface.method" on the shard serving the resource and returns its value. */
    public Object executeForResourceOnServer(String functionFullName, int resourceId, Object... args) {
        return first(call(Collections.singletonList(shardFor(resourceId)), functionFullName, args,
                PlatformResult.class));
    }

    /** Runs "Interface.method" on every shard and returns their values. */
    @SuppressWarnings("unchecked")
    public <T> List<T> executeOnAllServers(String functionFullName, Object... args) {
        return (List<T>) (List<?>) call(shardMembers().keySet(), functionFullName, args, PlatformResult.class);
    }
}
