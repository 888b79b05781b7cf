/*
 * Stores four resources under one random adapter kind: a Cluster root, a Host mid and a VM leaf
 * related root -> mid -> leaf, and a second VM with an extra "ip" identifier. The tests query the
 * local cache, its ResourceCache filters and the global cache, and compare results as sorted sets
 * of UUID strings, so order does not matter. The last test stores a resource with two adapter
 * infos and checks what processAddCollectionWithDBCheck reports and keeps.
 */
package com.vmware.statsplatform.persistence.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.integrien.alive.common.util.CommonConstants.ResourceFlagEnum;
import com.integrien.alive.common.util.CommonConstants.ResourceStateEnum;
import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.StartExample;
import com.vmware.statsplatform.persistence.impl.GlobalResourceDataService;
import com.vmware.statsplatform.persistence.policy.LogicOperator;
import com.vmware.statsplatform.persistence.resource.AdapterInfo;
import com.vmware.statsplatform.persistence.resource.IResourceDataCachingService;
import com.vmware.statsplatform.persistence.resource.IResourceDataService;
import com.vmware.statsplatform.persistence.resource.RelationResourceId;
import com.vmware.statsplatform.persistence.resource.ResourceData;
import com.vmware.statsplatform.persistence.resource.ResourceIdentifier;
import com.vmware.statsplatform.persistence.resource.ResourceKey;
import com.vmware.vcops.platform.api.model.common.ResourceKeyUuid;
import com.vmware.vcops.platform.common.ObjectType;
import com.vmware.vcops.platform.common.XDBDocumentID;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The local cache (resourceDataCachingService with ResourceCache and its filters) and the global
 * cache (globalResourceDataService) answer from resources stored through resourceDataService: a
 * chain root -> mid -> leaf, plus a VM that carries a second identifier.
 */
public class ResourceCachesTest {

    private static IResourceDataService service;
    private static IResourceDataCachingService cache;
    private static GlobalResourceDataService global;
    /**
     * Random per run, so matches by this adapter kind see only the four resources stored here.
     */
    private static String ak;
    private static ResourceData root, mid, leaf, vm;

    @BeforeClass
    public static void start() {
        StartExample.start();
        service = SpringService.getBean(SpringService.Beans.DataService.RESOURCE, IResourceDataService.class);
        cache = SpringService.getBean(SpringService.Beans.DataService.LOCAL_CACHING, IResourceDataCachingService.class);
        global = SpringService.getBean(SpringService.Beans.DataService.GLOBAL_CACHING, GlobalResourceDataService.class);
        ak = "ak-" + UUID.randomUUID();
        // relate uses the ids of the stored resources, so every resource is stored before any
        // relation is added.
        root = store("Cluster", "root");
        mid = store("Host", "mid");
        leaf = store("VM", "leaf");
        vm = store("VM", "vm");
        relate(root, mid);
        relate(mid, leaf);
    }

    /**
     * Each key has an identifier "id" whose value is the name, marked true. The resource named
     * "vm" also gets "ip" with value "10", marked false.
     */
    private static ResourceData store(String kind, String name) {
        ResourceKey key = new ResourceKey(ak, kind, name);
        key.setResourceIds(name.equals("vm")
                ? Arrays.asList(new ResourceIdentifier("id", name, true), new ResourceIdentifier("ip", "10", false))
                : Arrays.asList(new ResourceIdentifier("id", name, true)));
        ResourceData r = new ResourceData();
        r.setResourceKey(key);
        r.setFlag(ResourceFlagEnum.RESOURCE_STATE_NORMAL);
        service.insertOrUpdate(r);
        return r;
    }

    private static void relate(ResourceData parent, ResourceData child) {
        Map<XDBDocumentID, List<RelationResourceId>> add = new HashMap<>();
        add.put(parent.getId(), Collections.singletonList(new RelationResourceId(child.getId())));
        service.addRelationsSynchronously(add);
    }

    /**
     * A TreeSet makes the comparisons ignore order and duplicates.
     */
    private static Set<String> uuids(ResourceData... rs) {
        Set<String> s = new TreeSet<>();
        for (ResourceData r : rs) {
            s.add(r.getId().getUUID());
        }
        return s;
    }

    private static Set<String> uuids(List<XDBDocumentID> ids) {
        Set<String> s = new TreeSet<>();
        for (XDBDocumentID id : ids) {
            s.add(id.getUUID());
        }
        return s;
    }

    @Test
    public void localCacheAnswersFromStoredResources() {
        // Covers lookup by UUID string and by internal integer id, and the children of root, which
        // are only mid and not the grandchild leaf.
        assertEquals(leaf.getId(), cache.getIdByUUID(leaf.getId().getUUID()));
        assertEquals(leaf.getResourceKey(), cache.getResourceKeyByIntegerId(leaf.getId().getInternalId()));
        assertEquals(uuids(mid), uuids(cache.getChildrenByUUID(root.getId().getUUID())));
        // No name is given, and the kind "vm" in lower case with ak in upper case is expected to
        // match both leaf and vm, so this lookup ignores case.
        Map<XDBDocumentID, ResourceKey> matched = cache.getMatchingResourceKeys(
                Collections.singleton(new ResourceKeyUuid(new com.integrien.alive.common.adapter3.ResourceKey(null, "vm", ak.toUpperCase()))));
        assertEquals(uuids(leaf, vm), uuids(new java.util.ArrayList<>(matched.keySet())));
        // With the regex: prefix, "l.a.*" matches "leaf" but not "vm", "mid" or "root".
        Map<XDBDocumentID, ResourceKey> regex = cache.getMatchingResourceKeys(
                Collections.singleton(new ResourceKeyUuid(new com.integrien.alive.common.adapter3.ResourceKey("regex:l.a.*", null, ak))));
        assertEquals(uuids(leaf), uuids(new java.util.ArrayList<>(regex.keySet())));
    }

    @Test
    public void cacheFiltersCombineWithAndOr() {
        ResourceCache rc = cache.getResourceCache();
        // The adapter filter gets ak in upper case, and the identifier filter below gets "IP",
        // while the stored values are lower case. The expected results show that these filters
        // ignore case.
        IResourceCacheFilter adapter = new AdapterKindCacheFilter(Collections.singleton(ak.toUpperCase()));
        IResourceCacheFilter vms = new ResourceKindCacheFilter(Collections.singleton("VM"));
        assertEquals(uuids(leaf, vm), uuids(rc.filterResources(Arrays.asList(adapter, vms), LogicOperator.AND)));
        assertEquals(uuids(vm), uuids(rc.filterResources(Arrays.asList(adapter,
                new ResourceIdentifierCacheFilter(Collections.singleton("IP"))), LogicOperator.AND)));
        // The true second argument inverts the identifier filter, keeping the resources without an
        // "ip" identifier: root, mid and leaf.
        assertEquals(uuids(root, mid, leaf), uuids(rc.filterResources(Arrays.asList(adapter,
                new ResourceIdentifierCacheFilter(Collections.singleton("ip"), true)), LogicOperator.AND)));
        // OR of two kind filters with no adapter filter, so resources from other tests may also
        // appear. The test therefore only checks containment and that the Host mid is absent.
        List<XDBDocumentID> either = rc.filterResources(Arrays.asList(vms,
                new ResourceKindCacheFilter(Collections.singleton("Cluster"))), LogicOperator.OR);
        assertTrue(uuids(either).containsAll(uuids(root, leaf, vm)));
        assertFalse(uuids(either).contains(mid.getId().getUUID()));
    }

    @Test
    public void globalCacheWalksRelationsLocally() {
        assertEquals(mid.getId(), global.getIdByUUID(UUID.fromString(mid.getId().getUUID())));
        assertEquals(mid.getResourceKey(), global.getResourceKey(mid.getId()));
        assertEquals(leaf.getId(), global.getIdByResourceKey(leaf.getResourceKey()));
        // An unknown UUID gives null rather than an empty collection.
        assertNull(global.getChildren(UUID.randomUUID()));

        UUID rootUuid = UUID.fromString(root.getId().getUUID());
        // Judging by the expected sets, the third argument true puts the start resource itself in
        // the result, and depth 2 reaches the grandchild leaf.
        assertEquals(uuids(root, mid, leaf), global.getParentChildResources(null, rootUuid, true, true, 2, null, null));
        // level 1 skipped: only the grandchild is left
        assertEquals(uuids(leaf), global.getParentChildResources(null, rootUuid, false, true, 2,
                Collections.singleton(1), null));
        // From leaf, with the fourth argument false, the walk goes up to mid and root and leaves
        // out leaf itself; depth 5 is more than the chain needs.
        assertEquals(uuids(root, mid), global.getParentChildResources(null,
                UUID.fromString(leaf.getId().getUUID()), false, false, 5, null, null));
        try {
            // Skip level 2 with depth 2 must throw IllegalArgumentException, while level 1 was
            // accepted above.
            global.getParentChildResources(null, rootUuid, false, true, 2, Collections.singleton(2), null);
            fail("a skip level must be below the depth");
        } catch (IllegalArgumentException expected) {
        }

        // leaf -> root would close the chain root -> mid -> leaf
        assertTrue(global.hasCyclicRelationships(leaf.getId(), Collections.singletonList(root.getId()), false));
        // vm has no relations, so making root its child closes no cycle.
        assertFalse(global.hasCyclicRelationships(vm.getId(), Collections.singletonList(root.getId()), false));
        Set<XDBDocumentID> ok = new HashSet<>();
        // Of the candidate children root and vm for leaf, only vm ends up in ok, since root would
        // close the chain.
        global.getNonCyclicChildren(leaf.getId(), Arrays.asList(root.getId(), vm.getId()), ok, false);
        assertEquals(Collections.singleton(vm.getId()), ok);
    }

    @Test
    public void loadWithDbCheckDropsEveryUnknownAdapter() {
        ResourceKey key = new ResourceKey("ak-" + UUID.randomUUID(), "VM", "dangling");
        key.setResourceIds(Arrays.asList(new ResourceIdentifier("id", "dangling", true)));
        ResourceData r = new ResourceData();
        r.setResourceKey(key);
        r.setFlag(ResourceFlagEnum.RESOURCE_STATE_NORMAL);
        // Two adapter infos whose internal ids are chosen high, so that no stored adapter is
        // expected to have them.
        int gone1 = Integer.MAX_VALUE - 1;
        int gone2 = Integer.MAX_VALUE - 2;
        r.addOrUpdateAdapterInfo(new AdapterInfo(new XDBDocumentID(ObjectType.RESOURCE, UUID.randomUUID().toString(), gone1),
                ResourceStateEnum.RESOURCE_STATE_STARTED));
        r.addOrUpdateAdapterInfo(new AdapterInfo(new XDBDocumentID(ObjectType.RESOURCE, UUID.randomUUID().toString(), gone2),
                ResourceStateEnum.RESOURCE_STATE_STARTED));
        service.insertOrUpdate(r);

        ResourceCache rc = cache.getResourceCache();
        ResourceCache.DBIntegrityIssues issues = new ResourceCache.DBIntegrityIssues();
        // The stored row is read back and added with the check turned on, and issues collects the
        // adapter ids that were not found.
        rc.processAddCollectionWithDBCheck(Collections.singletonList(service.fetchById(r.getId())), true, issues);
        // Both missing ids must be reported, keyed by their internal ids.
        assertTrue(issues.danglingAIsMap.keySet().containsAll(Arrays.asList(gone1, gone2)));
        // both unknown adapters are gone from the cached resource, not only the last one found
        assertNull(rc.getCachedResData(r.getId().getInternalId(), false).getAiIds());
    }
}
