/*
 * Exercises the resource data service and its local caching service through inserts, lookups,
 * relation edits, adapter-instance state queries and the two-step mark-then-purge delete. The
 * beans are fetched once in start and shared; each test then works under a new random adapter
 * kind, so queries filtered by that kind see only that test's rows. newResource builds an unsaved
 * resource with the normal flag, and insertOrUpdate is expected to fill in its id in place, which
 * later steps read through getId. addChild writes parent-to-child relations in one synchronous
 * call, and names reduces resource lists to name sets so comparisons ignore order.
 */
package com.vmware.statsplatform.persistence.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.integrien.alive.common.util.CommonConstants.ResourceFlagEnum;
import com.integrien.alive.common.util.CommonConstants.ResourceKindType;
import com.integrien.alive.common.util.CommonConstants.ResourceStateEnum;
import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.StartExample;
import com.vmware.statsplatform.persistence.resource.AdapterInfo;
import com.vmware.statsplatform.persistence.resource.IResourceDataCachingService;
import com.vmware.statsplatform.persistence.resource.IResourceDataService;
import com.vmware.statsplatform.persistence.resource.RelationResourceId;
import com.vmware.statsplatform.persistence.resource.ResourceData;
import com.vmware.statsplatform.persistence.resource.ResourceIdentifier;
import com.vmware.statsplatform.persistence.resource.ResourceKey;
import com.vmware.vcops.platform.common.XDBDocumentID;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.junit.BeforeClass;
import org.junit.Test;

/** Resources and relationships through resourceDataService, on a fresh adapter kind per test. */
public class ResourceDataServiceTest {

    /**
     * Shared by all tests; assigned in start.
     */
    private static IResourceDataService service;
    /**
     * Used to check what the cache holds right after synchronous writes.
     */
    private static IResourceDataCachingService cache;

    @BeforeClass
    public static void start() {
        // Must run before the two bean lookups.
        StartExample.start();
        service = SpringService.getBean(SpringService.Beans.DataService.RESOURCE, IResourceDataService.class);
        cache = SpringService.getBean(SpringService.Beans.DataService.LOCAL_CACHING, IResourceDataCachingService.class);
    }

    /**
     * Package-visible builder of an unsaved resource: its key carries one identifier named id
     * whose value is the resource name, and information is the text that
     * queryResourcesByInformation later matches.
     */
    static ResourceData newResource(String adapterKind, String kind, String name, String information) {
        ResourceKey key = new ResourceKey(adapterKind, kind, name);
        key.setResourceIds(Arrays.asList(new ResourceIdentifier("id", name, true)));
        ResourceData r = new ResourceData();
        r.setResourceKey(key);
        r.setFlag(ResourceFlagEnum.RESOURCE_STATE_NORMAL);
        r.setInformation(information);
        return r;
    }

    @Test
    public void insertFetchAndQueryResources() {
        // The random adapter kind keeps fetchResources(ak, ...) at exactly the rows this test
        // inserts.
        String ak = "ak-" + UUID.randomUUID();
        ResourceData a = newResource(ak, "Host", "a", "rack one " + ak);
        ResourceData b = newResource(ak, "VM", "b", "rack two " + ak);
        // true reports a new row; after the call the passed object carries its stored id with an
        // internal id set.
        assertTrue(service.insertOrUpdate(a));
        assertTrue(service.insertOrUpdate(b));
        XDBDocumentID ida = a.getId();
        assertNotNull(ida.getInternalId());

        assertEquals(a.getResourceKey(), service.fetchById(ida).getResourceKey());
        assertEquals(b.getResourceKey(), service.getByInternalId(b.getId().getInternalId()).getResourceKey());
        // The id holds its UUID as a string, so each is parsed back to a UUID for getByUuids.
        assertEquals(2, service.getByUuids(Arrays.asList(UUID.fromString(ida.getUUID()),
                UUID.fromString(b.getId().getUUID()))).size());
        // With null kind and null third argument, both resources of the adapter kind come back.
        assertEquals(2, service.fetchResources(ak, null, null).size());
        // An unknown UUID gives an empty result, not an error.
        assertTrue(service.getByUuids(Collections.singleton(UUID.randomUUID())).isEmpty());
        List<ResourceData> vms = service.fetchResources(ak, "VM", null);
        assertEquals(1, vms.size());
        assertEquals("b", vms.get(0).getResourceKey().getResourceName());
        // Each information string embeds ak, so the exact text matches only b.
        assertEquals(Collections.singleton(b.getId().getUUID()), service.queryResourcesByInformation("rack two " + ak));

        // the second insertOrUpdate of the same key is an update of the same row
        ResourceData a2 = newResource(ak, "Host", "a", "rack three");
        // a2 has the same key but no id: false reports an update, and the service sets a's stored
        // id on a2.
        assertFalse(service.insertOrUpdate(a2));
        assertEquals(ida, a2.getId());
        assertEquals("rack three", service.getByInternalId(ida.getInternalId()).getInformation());

        // a2 now carries a's id, so this invalidates a's row.
        service.invalidateResources(Arrays.asList(a2, b));
        Set<String> invalid = new HashSet<>();
        // getByFlag is not limited to this adapter kind, so only containment of the two UUIDs is
        // checked.
        for (ResourceData r : service.getByFlag(ResourceFlagEnum.RESOURCE_STATE_INVALID)) {
            invalid.add(r.getId().getUUID());
        }
        assertTrue(invalid.containsAll(Arrays.asList(ida.getUUID(), b.getId().getUUID())));
    }

    @Test
    public void batchInsertOrUpdateUpdatesTheRowOfAKnownKey() {
        String ak = "ak-" + UUID.randomUUID();
        ResourceData a = newResource(ak, "Host", "a", "first");
        service.insertOrUpdate(a);
        XDBDocumentID ida = a.getId();

        // the same key again, without an id: the stored row is updated and reported by its id
        ResourceData again = newResource(ak, "Host", "a", "second");
        // The result separates new resources from updated ones; updateResources is keyed by the
        // resource id.
        IResourceDataService.ResourceInsertUpdateResult result =
                service.insertOrUpdateResources(Collections.singletonList(again));
        assertTrue(result.newResources.isEmpty());
        assertEquals(Collections.singleton(ida), result.updateResources.keySet());
        assertEquals("second", service.getByInternalId(ida.getInternalId()).getInformation());
    }

    @Test
    public void resourcesOfAdapterInstances() {
        String ak = "ak-" + UUID.randomUUID();
        ResourceData ai = newResource(ak, "Instance", "ai", null);
        // Typed as an adapter instance so its id can serve in the AdapterInfo of the two VMs.
        ai.setType(ResourceKindType.ADAPTER_INSTANCE);
        service.insertOrUpdate(ai);
        XDBDocumentID aiId = ai.getId();
        ResourceData up = newResource(ak, "VM", "up", null);
        // up is started under ai and down is stopped, so a state filter can tell them apart.
        up.addOrUpdateAdapterInfo(new AdapterInfo(aiId, ResourceStateEnum.RESOURCE_STATE_STARTED));
        ResourceData down = newResource(ak, "VM", "down", null);
        down.addOrUpdateAdapterInfo(new AdapterInfo(aiId, ResourceStateEnum.RESOURCE_STATE_STOPPED));
        service.insertOrUpdate(up);
        service.insertOrUpdate(down);
        Integer upId = up.getId().getInternalId();
        Integer downId = down.getId().getInternalId();

        // Result is keyed by adapter-instance internal id; with every filter null, both VMs are
        // returned.
        Map<Integer, Set<Integer>> all = service.queryResourceForAdapters(
                Collections.singleton(aiId.getInternalId()), null, null, null);
        assertEquals(new HashSet<>(Arrays.asList(upId, downId)), all.get(aiId.getInternalId()));
        // The third argument restricts by state: with STARTED only up remains.
        Map<Integer, Set<Integer>> started = service.queryResourceForAdapters(
                Collections.singleton(aiId.getInternalId()), null,
                Collections.singleton(ResourceStateEnum.RESOURCE_STATE_STARTED), null);
        assertEquals(Collections.singleton(upId), started.get(aiId.getInternalId()));
        // The reverse lookup starts from resource ids, yet the map is still keyed by
        // adapter-instance id.
        assertEquals(Collections.singleton(downId), service.queryAdaptersForResources(
                Collections.singleton(downId), null, null).get(aiId.getInternalId()));
    }

    @Test
    public void markForDeletionThenPurge() {
        String ak = "ak-" + UUID.randomUUID();
        ResourceData parent = newResource(ak, "Host", "p", null);
        ResourceData child = newResource(ak, "VM", "c", null);
        service.insertOrUpdate(parent);
        service.insertOrUpdate(child);
        addChild(parent, child);

        // Marking returns the UUIDs of related resources, here only the parent; the child row
        // stays stored with flag DELETE until it is purged.
        List<String> related = service.markResourceForDeletion(child.getId().getUUID(), false);
        assertEquals(Collections.singletonList(parent.getId().getUUID()), related);
        assertEquals(ResourceFlagEnum.RESOURCE_STATE_DELETE.name(),
                service.getByInternalId(child.getId().getInternalId()).getFlag().name());

        // Takes the related list from the mark step; afterwards the row is gone and the parent
        // keeps no relation to it.
        service.purgeResourceFromInventoryDB(child.getId().getUUID(), related, false);
        assertNull(service.getByInternalId(child.getId().getInternalId()));
        assertTrue(service.getRelationResourceIds(parent.getId()).isEmpty());
    }

    @Test
    public void relationsAddQueryAndRemove() {
        String ak = "ak-" + UUID.randomUUID();
        ResourceData p = newResource(ak, "Host", "p", null);
        ResourceData c1 = newResource(ak, "VM", "c1", null);
        ResourceData c2 = newResource(ak, "VM", "c2", null);
        for (ResourceData r : Arrays.asList(p, c1, c2)) {
            service.insertOrUpdate(r);
        }
        addChild(p, c1, c2);
        // Re-adding an existing child does not duplicate it, so the count below is 2.
        addChild(p, c1); // already there: stored once

        assertEquals(2, service.getRelationResourceIds(p.getId()).size());
        // Keyed by parent; querying a single parent yields one entry whose list holds its
        // children.
        Map<ResourceData, List<ResourceData>> children = service.queryChildRelationships(
                Collections.singleton(p.getId().getInternalId()), null, null);
        assertEquals(1, children.size());
        assertEquals(names(c1, c2), names(children.values().iterator().next().toArray(new ResourceData[0])));
        Map<ResourceData, List<ResourceData>> parents = service.queryParentRelationships(
                Collections.singleton(c2.getId().getInternalId()), null, null);
        assertEquals(names(p), names(parents.values().iterator().next().toArray(new ResourceData[0])));

        Map<XDBDocumentID, List<RelationResourceId>> rm = new HashMap<>();
        rm.put(p.getId(), Collections.singletonList(new RelationResourceId(c1.getId())));
        // Synchronous removal lets the cache check right after see that c1 has no parents left.
        service.removeRelationsSynchronously(rm);
        Set<RelationResourceId> left = service.getRelationResourceIds(p.getId());
        assertEquals(1, left.size());
        assertEquals(c2.getId(), left.iterator().next().getResourceId());
        assertTrue(cache.getParentsByUUID(c1.getId().getUUID()).isEmpty());
    }

    @Test
    public void stateUpdateOfAdapterWithoutStoredState() {
        String ak = "ak-" + UUID.randomUUID();
        ResourceData ai = newResource(ak, "Instance", "ai", null);
        ai.setType(ResourceKindType.ADAPTER_INSTANCE);
        service.insertOrUpdate(ai);
        ResourceData vm = newResource(ak, "VM", "vm", null);
        // The adapter info starts with a null state, so no state is stored for this pair.
        vm.addOrUpdateAdapterInfo(new AdapterInfo(ai.getId(), null));
        service.insertOrUpdate(vm);
        Integer vmId = vm.getId().getInternalId();
        Integer aiId = ai.getId().getInternalId();

        // Map of resource internal id to adapter-instance internal id to new state; the cache is
        // expected to hold STARTED even though no earlier state was stored.
        service.updateResourceStates(Collections.singletonMap(vmId,
                Collections.singletonMap(aiId, ResourceStateEnum.RESOURCE_STATE_STARTED)));
        assertEquals(ResourceStateEnum.RESOURCE_STATE_STARTED,
                cache.getResourceCache().getCachedAICurrentState(vmId, aiId));
    }

    /**
     * Builds one map entry from the parent's id to its children's relation ids; every resource
     * must already be inserted so that getId is set.
     */
    static void addChild(ResourceData parent, ResourceData... children) {
        Map<XDBDocumentID, List<RelationResourceId>> add = new HashMap<>();
        RelationResourceId[] ids = new RelationResourceId[children.length];
        for (int i = 0; i < children.length; i++) {
            ids[i] = new RelationResourceId(children[i].getId());
        }
        add.put(parent.getId(), Arrays.asList(ids));
        service.addRelationsSynchronously(add);
    }

    /**
     * Duplicate names collapse into one set entry.
     */
    private static Set<String> names(ResourceData... rs) {
        Set<String> n = new HashSet<>();
        for (ResourceData r : rs) {
            n.add(r.getResourceKey().getResourceName());
        }
        return n;
    }
}
