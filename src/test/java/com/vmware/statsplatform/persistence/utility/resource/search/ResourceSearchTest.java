/*
 * Starts the example platform once and stores a host and two VMs under a random adapter kind, with
 * the host related to both VMs. It then checks searchResources on these resources. The tests cover
 * filtering by adapter and resource kind, where case is ignored. They also cover name and
 * description search keys under the default operator and AND, relations of depth 1 in both
 * directions, and UUID criteria that drop unknown ids. A last test checks that a sorted search
 * with maxCount 1 keeps only the first name.
 */
package com.vmware.statsplatform.persistence.utility.resource.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.integrien.alive.common.PlatformConstants;
import com.integrien.alive.common.util.CommonConstants.ResourceFlagEnum;
import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.StartExample;
import com.vmware.statsplatform.persistence.resource.IResourceDataService;
import com.vmware.statsplatform.persistence.resource.RelationResourceId;
import com.vmware.statsplatform.persistence.resource.ResourceData;
import com.vmware.statsplatform.persistence.resource.ResourceIdentifier;
import com.vmware.statsplatform.persistence.resource.ResourceKey;
import com.vmware.vcops.platform.api.model.common.comparator.PaginationEntryComparator.SortCriteria;
import com.vmware.vcops.platform.api.model.common.param.ResourceSearchParam;
import com.vmware.vcops.platform.api.model.common.param.ResourceSearchParam.ResourceField;
import com.vmware.vcops.platform.api.model.common.param.conditions.StringValueCondition.StringConditionOperator;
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
 * searchResources of resourceDataService: the criteria filters of ResourceSearchQueryBuilder2 over
 * the cache, and the sorted top-N path of TopNMultiSortUUIDCollector.
 */
public class ResourceSearchTest {

    /**
     * Set once in start and shared by all tests, which only read the stored resources.
     */
    private static IResourceDataService service;
    private static String ak;
    private static ResourceData host, vm1, vm2;

    @BeforeClass
    public static void start() {
        StartExample.start();
        service = SpringService.getBean(SpringService.Beans.DataService.RESOURCE, IResourceDataService.class);
        // A fresh adapter kind per run keeps other runs' resources out of the kind-filtered
        // searches.
        ak = "ak-" + UUID.randomUUID();
        host = store("Host", "host", "blade " + ak);
        vm1 = store("VM", "web-1", null);
        vm2 = store("VM", "db-1", null);
        Map<XDBDocumentID, List<RelationResourceId>> add = new HashMap<>();
        add.put(host.getId(), Arrays.asList(new RelationResourceId(vm1.getId()), new RelationResourceId(vm2.getId())));
        // Maps the host's id to its two VMs; the relation searches rely on these links existing as
        // soon as start returns.
        service.addRelationsSynchronously(add);
    }

    /**
     * Makes the identifier value name + ak, so it is unique to this run; information is the text
     * that the RESOURCE_DESCRIPTION key matches.
     */
    private static ResourceData store(String kind, String name, String information) {
        ResourceKey key = new ResourceKey(ak, kind, name);
        key.setResourceIds(Arrays.asList(new ResourceIdentifier("id", name + ak, true)));
        ResourceData r = new ResourceData();
        r.setResourceKey(key);
        r.setFlag(ResourceFlagEnum.RESOURCE_STATE_NORMAL);
        r.setInformation(information);
        service.insertOrUpdate(r);
        return r;
    }

    /**
     * Copies the result's UUID keys into a sorted set so a failed assertion lists them in a stable
     * order.
     */
    private static Set<UUID> found(ResourceSearchQueryParam p) {
        return new TreeSet<>(service.searchResources(p).resources.keySet());
    }

    private static Set<UUID> ids(ResourceData... rs) {
        Set<UUID> s = new TreeSet<>();
        for (ResourceData r : rs) {
            // The id holds the UUID as text, so it is parsed to compare with the UUID keys of the
            // search result.
            s.add(UUID.fromString(r.getId().getUUID()));
        }
        return s;
    }

    private static ResourceSearchParam.SearchKeys keys(PlatformConstants.ConjuctiveOperator op,
            ResourceSearchParam.SearchKey... k) {
        ResourceSearchParam.SearchKeys keys = new ResourceSearchParam.SearchKeys();
        keys.searchKeyFilters.addAll(Arrays.asList(k));
        keys.conjunctiveOperator = op;
        return keys;
    }

    @Test
    public void searchByKindsKeysAndRelations() {
        ResourceSearchQueryParam p = new ResourceSearchQueryParam();
        // The upper-cased kind and the lower-case "vm" still match "ak-…" and "VM", so both
        // filters ignore case.
        p.adapterKinds = Collections.singleton(ak.toUpperCase());
        p.resourceKinds = Collections.singleton("vm");
        assertEquals(ids(vm1, vm2), found(p));
        assertEquals(2, service.searchResources(p).allResourcesCount);

        p.resourceKinds = null;
        p.searchKeys = keys(null, new ResourceSearchParam.SearchKey("WEB", ResourceField.RESOURCE_NAME,
                StringConditionOperator.CONTAINS, true), new ResourceSearchParam.SearchKey("db-1",
                ResourceField.RESOURCE_NAME, StringConditionOperator.EQUALS, true));
        // With the operator left null, the two keys act as OR: "WEB" contained in web-1 gives vm1,
        // and "db-1" equal gives vm2.
        assertEquals(ids(vm1, vm2), found(p));
        p.searchKeys.conjunctiveOperator = PlatformConstants.ConjuctiveOperator.AND;
        // No name both contains "web" and equals "db-1", so AND gives nothing.
        assertEquals(Collections.emptySet(), found(p));
        p.searchKeys = keys(null, new ResourceSearchParam.SearchKey("web", ResourceField.RESOURCE_NAME,
                StringConditionOperator.CONTAINS, false));
        // With false the condition is negated: every resource of the kind except web-1, here the
        // host and db-1.
        assertEquals(ids(host, vm2), found(p));
        p.searchKeys = keys(null, new ResourceSearchParam.SearchKey("blade " + ak,
                ResourceField.RESOURCE_DESCRIPTION, StringConditionOperator.EQUALS, true));
        assertEquals(ids(host), found(p));

        ResourceSearchQueryParam r = new ResourceSearchQueryParam();
        // The resource kind is not set from here on, only the relation; with false and the host as
        // the third argument, depth 1 yields both VMs.
        r.relationResources = Collections.singletonList(new ResourceSearchQueryParam.RelationResources(1, false,
                ids(host), null));
        assertEquals(ids(vm1, vm2), found(r));
        r.relationResources = Collections.singletonList(new ResourceSearchQueryParam.RelationResources(1, true,
                null, ids(vm1)));
        // With true and vm1 as the fourth argument, the result holds the host and vm1 itself.
        assertEquals(ids(host, vm1), found(r));
    }

    @Test
    public void uuidCriteriaKeepOnlyStoredResources() {
        ResourceSearchQueryParam p = new ResourceSearchQueryParam();
        p.resourceUuids = new HashSet<>(ids(vm1, host));
        // A random UUID that was never stored must be dropped rather than reported.
        p.resourceUuids.add(UUID.randomUUID());
        assertEquals(ids(vm1, host), found(p));
        try {
            // A depth of 0 is rejected when the relation criterion is built.
            new ResourceSearchQueryParam.RelationResources(0, false, ids(host), null);
            fail("depth 0");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void sortedTopNFromCache() {
        // names that sort before every other name in the cache, newer runs first
        String prefix = "!" + (Long.MAX_VALUE - System.currentTimeMillis());
        ResourceData a = store("VM", prefix + "a", null);
        store("VM", prefix + "b", null);
        ResourceSearchQueryParam p = new ResourceSearchQueryParam();
        // No kind filter is set, so the sort ranks the whole cache and keeps one entry; a ("…a")
        // beats b ("…b").
        p.maxCount = 1;
        p.sortCriterias = Collections.singletonList(new SortCriteria<>(ResourceField.RESOURCE_NAME, true));
        assertEquals(ids(a), found(p));
    }
}
