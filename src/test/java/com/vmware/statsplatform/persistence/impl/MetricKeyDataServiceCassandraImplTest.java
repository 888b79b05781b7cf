/*
 * Exercises three services on keys made fresh for each call: metric key ids, integer ids for
 * property strings from the propertyStringMapping bean, and capacity computation timestamps kept
 * by the resource data service. The first test creates ids for three keys and checks both lookup
 * directions and case-insensitive matching. It then attaches the ids to a newly inserted resource
 * and polls until the resource's instance keys are listed. Class setup lowers the raw metric key
 * bean's LRU change threshold to 1 before any test runs. The other tests cover the order of
 * created ids, unknown ids and keys, and empty or null input.
 */
package com.vmware.statsplatform.persistence.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.integrien.alive.common.adapter3.MetricKey;
import com.integrien.alive.common.util.CommonConstants.ResourceFlagEnum;
import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.StartExample;
import com.vmware.statsplatform.persistence.resource.IMetricKeyDataService;
import com.vmware.statsplatform.persistence.resource.IPropertyStringMappingService;
import com.vmware.statsplatform.persistence.resource.IResourceDataService;
import com.vmware.statsplatform.persistence.resource.MetricKeysCreationResult;
import com.vmware.statsplatform.persistence.resource.ResourceData;
import com.vmware.statsplatform.persistence.resource.ResourceIdentifier;
import com.vmware.statsplatform.persistence.resource.ResourceKey;

import java.util.ArrayList;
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

/**
 * Metric keys (the wired metricKeyDataService), property strings (propertyStringMapping) and the
 * CIQ timestamps that resourceDataService stores, each on fresh random keys.
 */
public class MetricKeyDataServiceCassandraImplTest {

    /**
     * Both services are fetched once in start and shared by all tests.
     */
    private static IMetricKeyDataService metricKeys;
    private static IResourceDataService resources;

    @BeforeClass
    public static void start() {
        StartExample.start();
        metricKeys = SpringService.getBean(SpringService.Beans.DataService.METRIC_KEY, IMetricKeyDataService.class);
        resources = SpringService.getBean(SpringService.Beans.DataService.RESOURCE, IResourceDataService.class);
        // Loaded ids reach the attribute regions at once, not after the configured 1000 or the schedule.
        SpringService.getInstance().getBean("metricKeyDataServiceRaw", MetricKeyDataServiceCassandraImpl.class)
                .setLruCacheChangeThreshold(1);
    }

    /**
     * Builds "t" plus the first 12 hex digits of a dashless random UUID, for example
     * "t3f2a9c1b7e04": 13 characters that always start with a letter.
     */
    private static String fresh() {
        return "t" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
    }

    @Test
    public void keysRegisteredForAResourceMapBothWaysAndAreListed() throws Exception {
        // A key is listed by its attribute, the path without instances (the first plain key of an
        // attribute is the one kept for it); keys sharing a last node have attributes of their own.
        String group = fresh();
        String other = fresh();
        String usageAttr = "usage" + fresh();
        MetricKey usage = MetricKey.parseMetricKey(group + "|" + usageAttr);
        // usage and otherUsage share the attribute name under different groups, so they must get
        // separate ids.
        MetricKey otherUsage = MetricKey.parseMetricKey(other + "|" + usageAttr);
        // The ":0" instance part is dropped from the attribute, giving group|demand, which is the
        // path the listing query passes below.
        MetricKey demand = MetricKey.parseMetricKey(group + ":0|demand");
        Map<MetricKey, Integer> ids = metricKeys.getOrCreateMetricKeyIds(new HashSet<>(Arrays.asList(usage, otherUsage, demand)));
        // Three keys must yield three distinct ids; a shared id would shrink the set below 3.
        assertEquals(3, new HashSet<>(ids.values()).size());
        // Asking again finds the same ids, also for a key that differs only in case.
        assertEquals(ids.get(usage), metricKeys.getOrCreateMetricKeyIds(Collections.singleton(usage)).get(usage));
        assertEquals(ids.get(usage), metricKeys.getMetricIdByKey(MetricKey.parseMetricKey(group.toUpperCase() + "|" + usageAttr.toUpperCase())));
        // A null element in the list is accepted and adds nothing, since the result still equals
        // ids exactly.
        assertEquals(ids, metricKeys.getMetricKeyToIdMap(Arrays.asList(usage, otherUsage, demand, null)));
        Map<Integer, MetricKey> back = metricKeys.getMetricIdToKeyMap(ids.values());
        assertEquals(usage, back.get(ids.get(usage)));
        assertEquals(demand, back.get(ids.get(demand)));

        // The keys are registered for a resource and listed for it by attribute.
        ResourceKey key = new ResourceKey("ak" + group, "Host", "h1");
        key.setResourceIds(Arrays.asList(new ResourceIdentifier("id", "h1", true)));
        ResourceData host = new ResourceData();
        host.setResourceKey(key);
        host.setFlag(ResourceFlagEnum.RESOURCE_STATE_NORMAL);
        // host's id is read only after insertOrUpdate, which fills it in on the object.
        resources.insertOrUpdate(host);
        UUID uuid = UUID.fromString(host.getId().getUUID());
        // The id set read back for the resource must equal exactly the ids that were added.
        resources.addMetricKeyIdsToResource(uuid.toString(), ids.values());
        assertEquals(new HashSet<>(ids.values()), resources.getResourceMetrics(Collections.singleton(uuid)).get(uuid));
        List<String> listed = null;
        // Listing can lag behind registration, so the loop polls up to 100 times at 100 ms, about
        // 10 seconds, and stops once all 3 keys appear. After that, the assertion checks whatever
        // was returned last.
        for (int i = 0; i < 100; i++) {
            listed = metricKeys.listInstanceMetricKeysFor(uuid,
                    Arrays.asList(group + "|" + usageAttr, other + "|" + usageAttr, group + "|demand"));
            if (listed.size() == 3) {
                break;
            }
            Thread.sleep(100);
        }
        // The keys are compared as strings in sets, so the listing order does not matter.
        assertEquals(new HashSet<>(Arrays.asList(usage.toString(), otherUsage.toString(), demand.toString())), new HashSet<>(listed));
    }

    @Test
    public void createdIdsFollowTheInputOrderAndUnknownsFindNothing() {
        MetricKey a = new MetricKey(new String[] { fresh(), "a" });
        MetricKey b = new MetricKey(new String[] { fresh(), "b" });
        // a is passed twice; idList follows the input positions, so positions 0 and 2 carry the
        // same id and position 1 carries b's.
        MetricKeysCreationResult created = metricKeys.createMetricKeys(new ArrayList<>(Arrays.asList(a, b, a)));
        assertEquals(created.idList.get(0), created.idList.get(2));
        assertNotEquals(created.idList.get(0), created.idList.get(1));
        assertEquals(b, metricKeys.getMetricKeyById(created.idList.get(1)));
        // An empty list gives null, not an empty result.
        assertNull(metricKeys.createMetricKeys(new ArrayList<MetricKey>()));

        // A key or id that was never created gives null, or an empty map in the bulk form, instead
        // of throwing.
        assertNull(metricKeys.getMetricIdByKey(new MetricKey(new String[] { fresh(), "none" })));
        assertNull(metricKeys.getMetricKeyById(-12345));
        assertTrue(metricKeys.getMetricIdToKeyMap(Collections.singleton(-12345)).isEmpty());
        try {
            // A null list, unlike a null element, throws IllegalArgumentException.
            metricKeys.getMetricKeyToIdMap(null);
            fail("null keys accepted");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void propertyStringsGetStableIdsAndAreFoundByThem() {
        IPropertyStringMappingService strings = SpringService.getInstance().getBean("propertyStringMapping",
                IPropertyStringMappingService.class);
        String s1 = fresh();
        String s2 = fresh();
        // Two new strings get two different ids, and asking again returns the same map, so ids are
        // reused rather than issued anew.
        Map<String, Integer> ids = strings.getIntegersForStrings(new HashSet<>(Arrays.asList(s1, s2)));
        assertEquals(2, new HashSet<>(ids.values()).size());
        assertEquals(ids, strings.getIntegersForStrings(new HashSet<>(Arrays.asList(s1, s2))));
        assertEquals(s1, strings.getStringForInteger(ids.get(s1)));
        // getStringIds returns ids at or above its argument: starting from the smaller id yields
        // both strings, and starting one past the larger yields neither.
        Map<Integer, String> from = strings.getStringIds(Math.min(ids.get(s1), ids.get(s2)));
        assertEquals(s1, from.get(ids.get(s1)));
        assertEquals(s2, from.get(ids.get(s2)));
        assertTrue(strings.getStringIds(Math.max(ids.get(s1), ids.get(s2)) + 1).values().stream()
                .noneMatch(s -> s.equals(s1) || s.equals(s2)));
        assertNull(strings.getStringForInteger(Integer.MAX_VALUE - 3));
        // An empty list to createIntegersForStrings gives null, as createMetricKeys does.
        assertNull(strings.createIntegersForStrings(new ArrayList<String>()));
    }

    @Test
    public void ciqTimestampsAreKeptPerResourceAndKind() {
        String r1 = UUID.randomUUID().toString();
        String r2 = UUID.randomUUID().toString();
        // r1 is written twice and reads 1600, so a later write replaces the earlier one.
        resources.setLastCapacityComputationTime(r1, 1500L);
        resources.setLastCapacityComputationTime(r2, 2500L);
        resources.setLastCapacityComputationTime(r1, 1600L);
        // Background and pre-computation times are kept apart from the main time: r1 has only a
        // background time and r2 only a pre-computation time, and the missing ones read as null.
        resources.setLastBackgroundCapacityComputationTime(r1, 77L);
        resources.setLastCapacityPreComputationTrueTime(r2, 88L);
        assertEquals(Long.valueOf(1600L), resources.getLastCapacityComputationTime(r1));
        assertEquals(Long.valueOf(2500L), resources.getLastCapacityComputationTime(r2));
        assertEquals(Long.valueOf(77L), resources.getLastBackgroundCapacityComputationTime(r1));
        assertNull(resources.getLastBackgroundCapacityComputationTime(r2));
        assertEquals(Long.valueOf(88L), resources.getLastCapacityPreComputationTrueTime(r2));
        assertNull(resources.getLastCapacityPreComputationTrueTime(UUID.randomUUID().toString()));
    }
}
