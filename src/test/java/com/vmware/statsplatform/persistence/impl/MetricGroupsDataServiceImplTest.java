/*
 * Checks favorite metric group settings through the metric group data service. Settings are saved
 * for user "admin" under three random resource kinds, read back with case-insensitive lookups, and
 * removed both one kind at a time and in bulk. The second test covers reading a kind with nothing
 * stored, bulk-deleting that kind, and passing a null set to the bulk delete. The service is
 * looked up once for the class, and random adapter kinds keep entries from different runs apart.
 */
package com.vmware.statsplatform.persistence.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.integrien.alive.common.adapter3.MetricKey;
import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.StartExample;
import com.vmware.statsplatform.persistence.metricgroup.MetricFavoriteGroupSettings;
import com.vmware.statsplatform.persistence.metricgroup.MetricGroupDataException;
import com.vmware.statsplatform.persistence.metricgroup.MetricGroupsDataService;
import com.vmware.vcops.platform.common.ResourceKindKey;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.UUID;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Favorite metric group settings per resource kind in the key-value store.
 */
public class MetricGroupsDataServiceImplTest {

    /**
     * Set once in start and shared by both tests.
     */
    private static MetricGroupsDataService metricGroups;

    @BeforeClass
    public static void start() {
        StartExample.start();
        metricGroups = SpringService.getBean(SpringService.Beans.DataService.METRIC_GROUP,
                MetricGroupsDataService.class);
    }

    /**
     * Each call gives a new adapter kind with resource kind "Host", so every test writes to keys
     * no other run uses.
     */
    private static ResourceKindKey kind() {
        return new ResourceKindKey("Adapter-" + UUID.randomUUID(), "Host");
    }

    /**
     * Puts the same group name into all three parts of the settings: the created-group set, the
     * list for metric cpu|usage, and the "Memory" override. Reading any part back therefore shows
     * which kind's settings came back.
     */
    private static MetricFavoriteGroupSettings settings(String group) {
        MetricFavoriteGroupSettings s = new MetricFavoriteGroupSettings();
        s.getUserGroupsCreated().add(group);
        s.getUserGroupsMetric().put(new MetricKey(new String[] { "cpu", "usage" }), Arrays.asList(group));
        s.getDefaultGroupOverride().put("Memory", group);
        return s;
    }

    @Test
    public void settingsAreStoredPerResourceKindAndDeleted() throws Exception {
        ResourceKindKey k1 = kind();
        ResourceKindKey k2 = kind();
        ResourceKindKey k3 = kind();
        // Three kinds with distinct group names, so a mix-up between entries would show up as a
        // wrong name.
        metricGroups.setUserMetricFavoriteGroupSettings("admin", k1, settings("Mine"));
        metricGroups.setUserMetricFavoriteGroupSettings("admin", k2, settings("Other"));
        metricGroups.setUserMetricFavoriteGroupSettings("admin", k3, settings("Third"));

        MetricFavoriteGroupSettings read = metricGroups.getUserMetricFavoriteGroupSettings(k1, "admin");
        // the stored sets and maps still ignore case
        assertTrue(read.getUserGroupsCreated().contains("MINE"));
        // The override was put under "Memory" and is found here under "memory".
        assertEquals("Mine", read.getDefaultGroupOverride().get("memory"));
        // A newly built but equal MetricKey finds the list, so the key is matched by value after
        // the round trip.
        assertEquals(Arrays.asList("Mine"), read.getUserGroupsMetric().get(new MetricKey(new String[] { "cpu", "usage" })));
        assertTrue(metricGroups.getUserMetricFavoriteGroupSettings(k2, "admin").getUserGroupsCreated().contains("other"));

        // The single delete takes both kind and user; afterwards a read gives null, not empty
        // settings.
        metricGroups.deleteUserMetricFavoriteGroupSettings(k1, "admin");
        assertNull(metricGroups.getUserMetricFavoriteGroupSettings(k1, "admin"));
        // The bulk form takes only a set of kinds and no user, and it clears both k2 and k3.
        metricGroups.deleteUserMetricFavoriteGroupSettings(new HashSet<ResourceKindKey>(Arrays.asList(k2, k3)));
        assertNull(metricGroups.getUserMetricFavoriteGroupSettings(k2, "admin"));
        assertNull(metricGroups.getUserMetricFavoriteGroupSettings(k3, "admin"));
    }

    @Test
    public void aMissingEntryReadsAsNullAndABadBulkDeleteIsReported() throws Exception {
        ResourceKindKey k = kind();
        // A kind with nothing stored reads as null.
        assertNull(metricGroups.getUserMetricFavoriteGroupSettings(k, "admin"));
        // Bulk-deleting a kind that has nothing stored must not throw.
        metricGroups.deleteUserMetricFavoriteGroupSettings(Collections.singleton(k));
        try {
            // A null set has to be rejected with MetricGroupDataException; returning normally
            // fails the test, and any other exception escapes it.
            metricGroups.deleteUserMetricFavoriteGroupSettings((java.util.Set<ResourceKindKey>) null);
            fail("null set of resource kinds accepted");
        } catch (MetricGroupDataException expected) {
        }
    }
}
