/*
 * Checks persistenceQueryService counts over resources inserted under fresh, random adapter kinds.
 * insert writes resources through the resource data service and returns the uuids it reads back
 * from the ids the inserts assign. id maps such a uuid to its XDBDocumentID through the local
 * caching service, which is used to build a containment relation. The tests cover per-adapter-kind
 * and per-resource-kind counts, data counts limited to a list of uuids, and requests that the
 * service answers with a failed result rather than an exception. The service bean is looked up
 * once, after StartExample.start.
 */
package com.vmware.statsplatform.persistence.querysupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.StartExample;
import com.vmware.statsplatform.persistence.resource.IResourceDataCachingService;
import com.vmware.statsplatform.persistence.resource.IResourceDataService;
import com.vmware.statsplatform.persistence.resource.RelationResourceId;
import com.vmware.statsplatform.persistence.resource.ResourceData;
import com.vmware.statsplatform.persistence.resource.ResourceIdentifier;
import com.vmware.statsplatform.persistence.resource.ResourceKey;
import com.vmware.vcops.platform.api.model.common.ResourceKeyUuid;
import com.vmware.vcops.platform.api.model.common.param.DataCountsParam;
import com.vmware.vcops.platform.api.model.common.result.DataCountsResult;
import com.vmware.vcops.platform.common.ResourceKindKey;
import com.vmware.vcops.platform.common.XDBDocumentID;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Counts of persistenceQueryService over the cached resources: by adapter kind, by resource kind,
 * and the data counts of the datacount counters.
 */
public class PersistenceQueryServiceTest {

    /**
     * Set in start and shared by every test in the class.
     */
    private static IPersistenceQueryService service;

    @BeforeClass
    public static void start() {
        StartExample.start();
        service = SpringService.getBean(SpringService.Beans.DataService.QUERY_SERVICE, IPersistenceQueryService.class);
    }

    private static IResourceDataService resources() {
        return SpringService.getBean(SpringService.Beans.DataService.RESOURCE, IResourceDataService.class);
    }

    /**
     * Only resolves resources already inserted, since the lookup goes through the cache by uuid
     * string.
     */
    private static XDBDocumentID id(UUID uuid) {
        return SpringService.getBean(SpringService.Beans.DataService.LOCAL_CACHING, IResourceDataCachingService.class)
                .getIdByUUID(uuid.toString());
    }

    /** Inserts one resource of each given kind under a new adapter kind; returns their uuids. */
    private static List<UUID> insert(String adapterKind, String... kinds) {
        // Each kind may repeat, e.g. "Host", "VM", "VM" inserts three resources, two of them VMs.
        IResourceDataService resources = resources();
        List<UUID> uuids = new ArrayList<UUID>();
        for (String kind : kinds) {
            // The random suffix keeps names unique, so every call inserts a new resource rather
            // than updating one.
            String name = kind + "-" + UUID.randomUUID();
            ResourceKey key = new ResourceKey(adapterKind, kind, name);
            key.setResourceIds(Arrays.asList(new ResourceIdentifier("id", name, true)));
            ResourceData resource = new ResourceData();
            resource.setResourceKey(key);
            resources.insertOrUpdate(resource);
            // The id is read from the object after insertOrUpdate, so the insert fills it in; the
            // uuid is parsed from its string form.
            uuids.add(UUID.fromString(resource.getId().getUUID()));
        }
        return uuids;
    }

    @Test
    public void countsByAdapterKindAndResourceKind() {
        String ak = "qs-" + UUID.randomUUID();
        insert(ak, "Host", "VM", "VM");
        String absent = "qs-" + UUID.randomUUID();

        // The adapter kind is asked for in upper case but looked up in the result in its original
        // case. The assertions show the match ignores case and the map key keeps the stored form.
        // A kind with no resources maps to 0 rather than being left out.
        Map<String, Integer> byAdapterKind = service.getCountsByAdapterKinds(Arrays.asList(ak.toUpperCase(), absent));
        assertEquals(Integer.valueOf(3), byAdapterKind.get(ak));
        assertEquals(Integer.valueOf(0), byAdapterKind.get(absent));

        // Counting per resource kind: Host 1, VM 2, and Cluster, which was never inserted, 0.
        ResourceKindKey host = new ResourceKindKey(ak, "Host"), vm = new ResourceKindKey(ak, "VM");
        ResourceKindKey none = new ResourceKindKey(ak, "Cluster");
        Map<ResourceKindKey, Integer> expected = new HashMap<ResourceKindKey, Integer>();
        expected.put(host, 1);
        expected.put(vm, 2);
        expected.put(none, 0);
        assertEquals(expected, service.getCountsByResourceKinds(Arrays.asList(host, vm, none)));
        // A null list of adapter kinds yields an empty map.
        assertTrue(service.getCountsByAdapterKinds(null).isEmpty());
    }

    @Test
    public void dataCountsOfTheGivenResources() {
        String ak = "dc-" + UUID.randomUUID();
        // The uuids list is ordered as inserted: index 0 is the Host, index 1 the first VM.
        List<UUID> uuids = insert(ak, "Host", "VM", "VM");
        // This host belongs to another adapter kind and its uuid is not passed in, so it must not
        // show up in any count.
        insert("dc-" + UUID.randomUUID(), "Host"); // not asked for
        // the host contains the first VM
        Map<XDBDocumentID, List<RelationResourceId>> relation = new HashMap<XDBDocumentID, List<RelationResourceId>>();
        // The map key is the container: the Host gets the first VM as its related resource, which
        // makes RESOURCES_CONTAINERS count 1.
        relation.put(id(uuids.get(0)), Collections.singletonList(new RelationResourceId(id(uuids.get(1)))));
        resources().addRelationsSynchronously(relation);

        DataCountsParam param = new DataCountsParam();
        param.dataTypes = EnumSet.of(DataCountsParam.DataTypeEnum.RESOURCES_CONFIGURED,
                DataCountsParam.DataTypeEnum.RESOURCE_KINDS, DataCountsParam.DataTypeEnum.RESOURCES_CONTAINERS,
                DataCountsParam.DataTypeEnum.RESOURCES_NOT_COLLECTING, DataCountsParam.DataTypeEnum.ALARMS_ACTIVE);
        param.resourceKeyUuids = new ArrayList<ResourceKeyUuid>();
        for (UUID uuid : uuids) {
            param.resourceKeyUuids.add(new ResourceKeyUuid(uuid));
        }
        // Asks for the countsByKinds map as well, which is compared at the end.
        param.getCountsByKinds = true;
        DataCountsResult result = service.getDataCounts(param);

        // Worked counts for the three uuids: 3 resources, 2 kinds (Host and VM), 1 container, all
        // 3 counted as not collecting, and 0 active alarms.
        assertEquals(Integer.valueOf(3), result.dataCounts.get(DataCountsParam.DataTypeEnum.RESOURCES_CONFIGURED));
        assertEquals(Integer.valueOf(2), result.dataCounts.get(DataCountsParam.DataTypeEnum.RESOURCE_KINDS));
        assertEquals(Integer.valueOf(1), result.dataCounts.get(DataCountsParam.DataTypeEnum.RESOURCES_CONTAINERS));
        assertEquals(Integer.valueOf(3), result.dataCounts.get(DataCountsParam.DataTypeEnum.RESOURCES_NOT_COLLECTING));
        assertEquals(Integer.valueOf(0), result.dataCounts.get(DataCountsParam.DataTypeEnum.ALARMS_ACTIVE));
        Map<ResourceKindKey, Integer> byKind = new HashMap<ResourceKindKey, Integer>();
        byKind.put(new ResourceKindKey(ak, "Host"), 1);
        byKind.put(new ResourceKindKey(ak, "VM"), 2);
        assertEquals(byKind, result.countsByKinds);
    }

    @Test
    public void wrongRequestsAreAnsweredWithAnError() {
        // A null parameter is answered with a result whose isSucceeded is false, not with an
        // exception.
        assertFalse(service.getDataCounts(null).isSucceeded());
        ResourceKeyUuid someone = new ResourceKeyUuid(UUID.randomUUID());
        // Depths 0 and 11 are both rejected; the null-resource case uses depth 1, so only the
        // missing resource causes that failure.
        assertFalse(service.getCountsByRelationship(someone, 0, true, true).isSucceeded());
        assertFalse(service.getCountsByRelationship(someone, 11, true, true).isSucceeded());
        assertFalse(service.getCountsByRelationship(null, 1, true, true).isSucceeded());
    }
}
