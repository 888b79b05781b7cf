/*
 * Exercises super metric storage end to end through two services that the shared start wires up,
 * fetched once as beans before any test runs. Each test puts a fresh random UUID into its names
 * and adapter kind, so counts such as the two search hits are not thrown off by rows from other
 * tests or runs. The first test creates two super metrics and reads them back by id, search, name
 * and resource kind. It then adds, removes and sets their resource kinds and deletes both. The
 * second test checks that duplicate names, renames onto a taken name, stale copies and empty names
 * are refused.
 */
package com.vmware.statsplatform.persistence.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.integrien.alive.common.PlatformConstants;
import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.StartExample;
import com.vmware.statsplatform.persistence.exception.UserDataPersistenceExecption;
import com.vmware.statsplatform.persistence.global.IUserDataService;
import com.vmware.statsplatform.persistence.globaldata.SuperMetric;
import com.vmware.statsplatform.persistence.userData.ISuperMetricDataService;
import com.vmware.vcops.platform.common.ResourceKindKey;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Super metrics: stored through the user data service, which keeps names unique, and searched and
 * grouped by resource kind by the super metric data service.
 */
public class SuperMetricDataServiceTest {

    /**
     * Shared by both tests and set only in start, so every test relies on the class setup having
     * run first.
     */
    private static IUserDataService userData;
    private static ISuperMetricDataService superMetrics;

    @BeforeClass
    public static void start() {
        // The platform has to be started before SpringService can hand out the beans looked up
        // below.
        StartExample.start();
        userData = SpringService.getBean(SpringService.Beans.DataService.USER_DATA, IUserDataService.class);
        superMetrics = SpringService.getBean(SpringService.Beans.DataService.SUPER_METRIC,
                ISuperMetricDataService.class);
    }

    @Test
    public void superMetricsAreStoredSearchedAndGroupedByResourceKind() {
        // The tag goes into every name and into the adapter kind "A" + tag, so a substring search
        // on it matches just the two metrics made here.
        String tag = UUID.randomUUID().toString();
        ResourceKindKey vm = new ResourceKindKey("A" + tag, "VM");
        ResourceKindKey host = new ResourceKindKey("A" + tag, "Host");
        // cpu covers both VM and Host, while mem covers only VM. The returned id string is parsed
        // to a UUID because the lookups below are keyed by UUID.
        UUID cpu = UUID.fromString(userData.createSuperMetric(new SuperMetric("cpu " + tag, "sum(cpu|usage)", "d",
                new HashSet<ResourceKindKey>(Arrays.asList(vm, host)))).getUUID());
        UUID mem = UUID.fromString(userData.createSuperMetric(new SuperMetric("mem " + tag, "avg(mem|usage)", "d",
                Collections.singleton(vm))).getUUID());

        assertEquals("sum(cpu|usage)", userData.getSuperMetric(cpu).getFormula());
        // Searching by the tag alone gives both metrics. The upper-cased tag restricted to the
        // name "mem " + tag still gives one, so the test expects a search that ignores case and
        // narrows by exact names.
        assertEquals(2, superMetrics.searchSuperMetrics(tag, null, null).size());
        assertEquals(1, superMetrics.searchSuperMetrics(tag.toUpperCase(), null, Collections.singleton("mem " + tag))
                .size());
        // The name lookup leaves out names that do not exist, so "none " + tag adds nothing and
        // the map has the single cpu entry.
        assertEquals(Collections.singletonMap("cpu " + tag, cpu),
                userData.getSuperMetricNameUuids(Arrays.asList("cpu " + tag, "none " + tag)));
        // Grouping inverts each metric's kind set: vm maps to {cpu, mem} and host to {cpu}.
        Map<ResourceKindKey, Set<UUID>> byKind = userData.getSuperMetricsByResourceKinds(
                new HashSet<ResourceKindKey>(Arrays.asList(vm, host)));
        assertEquals(new HashSet<UUID>(Arrays.asList(cpu, mem)), byKind.get(vm));
        assertEquals(Collections.singleton(cpu), byKind.get(host));

        // resource kinds are added, set and removed per super metric
        userData.updateSuperMetricResourceKinds(Collections.singletonMap(mem, Collections.singleton(host)),
                PlatformConstants.UpdateOperationType.ADD);
        // ADD merges into the existing set, so mem goes from {vm} to {vm, host}.
        assertEquals(new HashSet<ResourceKindKey>(Arrays.asList(vm, host)), userData.getSuperMetric(mem)
                .getResourceKindKeys());
        // REMOVE takes vm out of cpu's {vm, host}, leaving {host}.
        userData.updateSuperMetricResourceKinds(Collections.singletonMap(cpu, Collections.singleton(vm)),
                PlatformConstants.UpdateOperationType.REMOVE);
        assertEquals(Collections.singleton(host), userData.getResourceKindsBySuperMetrics(
                Collections.singleton(cpu)).get(cpu));

        // SET replaces mem's {vm, host} with {vm}, and cpu lost vm above, so vm now maps to mem
        // alone.
        userData.updateSuperMetricResourceKinds(Collections.singletonMap(mem, Collections.singleton(vm)),
                PlatformConstants.UpdateOperationType.SET);
        assertEquals(Collections.singleton(mem), userData.getSuperMetricsByResourceKinds(Collections.singleton(vm))
                .get(vm));

        // After the batch delete, the lookup by id gives null and the tag search is empty.
        userData.deleteSuperMetric(new HashSet<UUID>(Arrays.asList(cpu, mem)));
        assertNull(userData.getSuperMetric(cpu));
        assertTrue(superMetrics.searchSuperMetrics(tag, null, null).isEmpty());
    }

    @Test
    public void namesStayUniqueOnCreateAndUpdate() {
        String tag = UUID.randomUUID().toString();
        // This constructor takes no resource kinds. Later the test reads one.getUuid() without
        // using the return value of create, so it relies on create setting the id on the object
        // passed in.
        SuperMetric one = new SuperMetric("one " + tag, "1", "d");
        userData.createSuperMetric(one);
        SuperMetric two = new SuperMetric("two " + tag, "2", "d");
        userData.createSuperMetric(two);
        try {
            // Same name with a different formula must fail with UserDataPersistenceExecption.
            userData.createSuperMetric(new SuperMetric("one " + tag, "3", "d"));
            fail("duplicate name created");
        } catch (UserDataPersistenceExecption expected) {
        }
        // A fresh copy of two, renamed to one's name, must also be refused on update.
        SuperMetric renamed = userData.getSuperMetric(two.getUuid());
        renamed.setName("one " + tag);
        try {
            userData.updateSuperMetric(renamed);
            fail("renamed onto another super metric's name");
        } catch (UserDataPersistenceExecption expected) {
        }
        // keeping its own name is an update, and the version check refuses a stale copy
        SuperMetric stale = userData.getSuperMetric(one.getUuid());
        // stale and current hold the same stored state. Once current is written, stale is out of
        // date, and the later write of stale must fail.
        SuperMetric current = userData.getSuperMetric(one.getUuid());
        current.setFormula("10");
        userData.updateSuperMetric(current);
        assertEquals("10", userData.getSuperMetric(one.getUuid()).getFormula());
        try {
            userData.updateSuperMetric(stale);
            fail("stale copy written");
        } catch (UserDataPersistenceExecption expected) {
        }
        try {
            // Any RuntimeException counts here, so the test does not fix which exception an empty
            // name raises.
            userData.createSuperMetric(new SuperMetric("", "1", "d"));
            fail("empty name accepted");
        } catch (RuntimeException expected) {
        }
    }
}
