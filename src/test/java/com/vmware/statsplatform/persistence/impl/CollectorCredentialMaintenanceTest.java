/*
 * Exercises the resource data service against a started platform: collectors, collector groups,
 * credentials, adapter instance credentials and maintenance schedules are created, read, changed
 * and deleted through one shared service bean. start() runs once before any test, starting the
 * platform and then fetching the bean that every test uses. Each test builds its names and keys
 * from a random UUID, so tests and repeated runs do not collide on stored names or instance ids.
 * Each test checks its own results, and the only cleanup is the deletes it runs itself.
 */
package com.vmware.statsplatform.persistence.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.integrien.alive.common.util.CommonConstants.ResourceFlagEnum;
import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.StartExample;
import com.vmware.statsplatform.persistence.exception.AlreadyExistsError;
import com.vmware.statsplatform.persistence.resource.AdapterInstanceCredential;
import com.vmware.statsplatform.persistence.resource.CollectorGroup;
import com.vmware.statsplatform.persistence.resource.CollectorIdGroupAdapters;
import com.vmware.statsplatform.persistence.resource.CollectorInfo;
import com.vmware.statsplatform.persistence.resource.CollectorType;
import com.vmware.statsplatform.persistence.resource.Credential;
import com.vmware.statsplatform.persistence.resource.IResourceDataService;
import com.vmware.statsplatform.persistence.resource.MaintenanceSchedule;
import com.vmware.statsplatform.persistence.resource.ResourceData;
import com.vmware.vcops.common.l10n.LocalizedRuntimeException;
import com.vmware.vcops.platform.api.model.common.param.MaintenanceScheduleSearchParam;
import com.vmware.vcops.platform.common.CredentialField;
import com.vmware.vcops.platform.common.CredentialKey;
import com.vmware.vcops.platform.common.ObjectType;
import com.vmware.vcops.platform.common.XDBDocumentID;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.BeforeClass;
import org.junit.Test;

/** Collectors, groups, credentials and maintenance schedules through resourceDataService. */
public class CollectorCredentialMaintenanceTest {

    /**
     * Set once in start() and shared by every test in the class.
     */
    private static IResourceDataService service;

    @BeforeClass
    public static void start() {
        // The platform is started before the bean lookup, so the lookup reads a started context.
        StartExample.start();
        service = SpringService.getBean(SpringService.Beans.DataService.RESOURCE, IResourceDataService.class);
    }

    /**
     * Builds an unsaved remote collector with a fresh random instance id, so two calls never share
     * one; the service matches collectors by instance id, as the first test shows.
     */
    private static CollectorInfo newCollector(String name) {
        CollectorInfo c = new CollectorInfo();
        c.setName(name);
        c.setInstanceId(UUID.randomUUID().toString());
        c.setType(CollectorType.REMOTE);
        return c;
    }

    @Test
    public void collectorsCreateReadUpdateDelete() {
        // The random suffix keeps these names apart from other runs, since
        // getCollectorInfo(String) finds a collector by its name.
        String n = "col-" + UUID.randomUUID();
        CollectorInfo c1 = newCollector(n + "-1");
        CollectorInfo c2 = newCollector(n + "-2");
        // The internal id of the returned document id is the key that the rename, mark, count and
        // delete calls below take.
        Integer id1 = service.createCollector(c1).getInternalId();
        Integer id2 = service.createCollector(c2).getInternalId();
        assertNotNull(id1);
        // the same instance id gives the stored collector back, not a second one
        CollectorInfo again = newCollector("other name");
        // This collector has a new name but c1's instance id. createCollector returns id1 instead
        // of storing a second collector, and fills the passed object with the stored name, n +
        // "-1".
        again.setInstanceId(c1.getInstanceId());
        assertEquals(id1, service.createCollector(again).getInternalId());
        assertEquals(n + "-1", again.getName());

        assertEquals(c2.getInstanceId(), service.getCollectorInfo(n + "-2").getInstanceId());
        service.renameCollector(id1, n + "-renamed");
        assertEquals(n + "-renamed", service.getCollectorInfo(id1).getName());
        // Marking keeps the collector readable, with isMarkedForDelete set; only deleteCollector
        // removes it, after which the read gives null.
        service.markCollectorAsRemoved(id2);
        assertTrue(service.getCollectorInfo(id2).isMarkedForDelete());
        // Neither collector has adapters, so each id maps to 0 rather than being left out of the
        // map.
        Map<Integer, Integer> counts = service.getCollectorAdapterCount(Arrays.asList(id1, id2));
        assertEquals(Integer.valueOf(0), counts.get(id1));
        assertEquals(Integer.valueOf(0), counts.get(id2));

        service.deleteCollector(id2);
        assertNull(service.getCollectorInfo(id2));
    }

    @Test
    public void collectorGroupsAndTheirRules() {
        String n = "grp-" + UUID.randomUUID();
        XDBDocumentID c1 = service.createCollector(newCollector(n + "-c1"));
        XDBDocumentID c2 = service.createCollector(newCollector(n + "-c2"));
        // The adapter instance placed under c1 in the group below; c2 is given a null adapter set.
        XDBDocumentID ai = new XDBDocumentID(ObjectType.RESOURCE, UUID.randomUUID().toString(), c1.getInternalId());
        CollectorGroup g = new CollectorGroup(n, new HashSet<>(Arrays.asList(
                new CollectorIdGroupAdapters(c1, Collections.singleton(ai)), new CollectorIdGroupAdapters(c2, null))));
        XDBDocumentID gid = service.createCollectorGroup(g);
        UUID guuid = UUID.fromString(gid.getUUID());
        CollectorGroup read = service.getCollectorGroupByUUID(guuid);
        assertEquals(n, read.getName());
        assertEquals(2, read.getCollIdGroupAis().size());
        // Filters by c2's internal id alone; other groups may match too, so only the new group's
        // single occurrence is counted.
        assertEquals(1, service.getCollectorGroups(null, null, Collections.singleton(c2.getInternalId()), null, null)
                .stream().filter(x -> x.getId().equals(gid)).count());

        read.setDescription("changed");
        service.updateCollectorGroup(read);
        // Updating the description keeps the membership: the adapter instance still resolves to
        // c1.
        assertEquals(n + "-c1", service.getCollectorinfoByAI(ai, false).getName());
        CollectorGroup def = new CollectorGroup(n + "-default", null);
        // A group flagged as default is refused by createCollectorGroup with
        // IllegalArgumentException.
        def.setIsDefault(true);
        try {
            service.createCollectorGroup(def);
            fail("a default group is not created through createCollectorGroup");
        } catch (IllegalArgumentException expected) {
        }

        // Deleting the group also drops the adapter-to-collector mapping, so the lookup by adapter
        // instance then gives null.
        service.deleteCollectorGroups(Collections.singleton(guuid));
        assertNull(service.getCollectorGroupByUUID(guuid));
        assertNull(service.getCollectorinfoByAI(ai, false));
    }

    /**
     * The key is adapter, kind "Basic" and name; the fields are a user with the given value and a
     * password of "pw", created with true as the third argument.
     */
    private static Credential newCredential(String adapter, String name, String user) {
        Credential c = new Credential();
        c.setKey(new CredentialKey(adapter, "Basic", name));
        c.setFields(Arrays.asList(new CredentialField("user", user, false), new CredentialField("password", "pw", true)));
        return c;
    }

    @Test
    public void credentialsCreateReadUpdateDelete() {
        String ak = "ak-" + UUID.randomUUID();
        // Two credentials with the same adapter and kind that differ only in their names.
        XDBDocumentID id1 = service.createOrUpdateCredential(newCredential(ak, "one", "alice"));
        XDBDocumentID id2 = service.createOrUpdateCredential(newCredential(ak, "two", "bob"));
        // lookups by key ignore case
        Credential one = service.getCredential(new CredentialKey(ak.toUpperCase(), "BASIC", "ONE"));
        assertEquals(id1, one.getId());
        // The map goes from adapter key to kinds; lowercase "basic" still finds both credentials
        // stored under "Basic".
        List<Credential> both = service.getCredentials(Collections.singletonMap(ak, Arrays.asList("basic")), null);
        assertEquals(2, both.size());

        one.setFields(Collections.singletonList(new CredentialField("user", "carol", false)));
        // A credential that carries its id is updated in place and keeps that id; its field list
        // is replaced, so "carol" becomes the first field.
        assertEquals(id1, service.createOrUpdateCredential(one));
        assertEquals("carol", service.getCredential(id1).getFields().get(0).getValue());

        try {
            // A new object with no id but a taken adapter, kind and name throws AlreadyExistsError
            // instead of becoming an update.
            service.createOrUpdateCredential(newCredential(ak, "one", "dave"));
            fail("a second credential of the same name");
        } catch (AlreadyExistsError expected) {
        }

        // fields are deleted by adapter and kind keys in any case
        Credential ssh = newCredential(ak, "ssh", "erin");
        // A second kind, "BarSsh", holding two credentials, each with a user and a password field.
        ssh.setKey(new CredentialKey(ak, "BarSsh", "ssh"));
        XDBDocumentID id3 = service.createOrUpdateCredential(ssh);
        // every credential of the kind loses the field
        Credential ssh2 = newCredential(ak, "ssh2", "frank");
        ssh2.setKey(new CredentialKey(ak, "BarSsh", "ssh2"));
        XDBDocumentID id4 = service.createOrUpdateCredential(ssh2);
        // The upper-case "PASSWORD" still removes the "password" field from both credentials of
        // the kind, leaving only the user field in each.
        service.deleteCredentialFields(ak, "BarSsh", Collections.singleton("PASSWORD"));
        assertEquals(1, service.getCredential(id3).getFields().size());
        assertEquals(1, service.getCredential(id4).getFields().size());

        // a credential that a resource refers to is deleted only when forced, and the reference goes
        ResourceData user = ResourceDataServiceTest.newResource(ak, "Host", "uses-one", null);
        // The resource now refers to id1, which blocks an unforced delete of it.
        user.setCredentialId(id1);
        service.insertOrUpdate(user);
        try {
            // Without force, one referenced credential in the list makes the call throw, and id1
            // is still there afterwards.
            service.deleteCredentials(Arrays.asList(id1, id2), false);
            fail("credential in use");
        } catch (LocalizedRuntimeException expected) {
        }
        assertNotNull(service.getCredential(id1));
        // A forced delete removes all four credentials, clears the resource's credential reference
        // and sets its flag to RESOURCE_STATE_INVALID.
        service.deleteCredentials(Arrays.asList(id1, id2, id3, id4), true);
        ResourceData after = service.getByInternalId(user.getId().getInternalId());
        assertNull(after.getCredentialId());
        assertEquals(ResourceFlagEnum.RESOURCE_STATE_INVALID, after.getFlag());
        assertNull(service.getCredential(id1));
        assertTrue(service.getCredentials(Collections.singletonMap(ak, Arrays.asList("basic")), null).isEmpty());
    }

    @Test
    public void adapterInstanceCredentials() {
        String u1 = "user-" + UUID.randomUUID();
        String u2 = "user-" + UUID.randomUUID();
        XDBDocumentID id1 = service.createAdapterInstanceCredential(new AdapterInstanceCredential(u1, "p1"));
        service.createAdapterInstanceCredential(new AdapterInstanceCredential(u2, "p2"));
        assertEquals("p2", service.fetchAdapterInstanceCredential(u2).getPassword());
        // the same user name keeps the stored entry
        assertEquals(id1.getUUID(), service.createAdapterInstanceCredential(new AdapterInstanceCredential(u1, "new"))
                .getUUID());
        assertEquals("p1", service.fetchAdapterInstanceCredential(u1).getPassword());
        try {
            // An empty password is refused with a RuntimeException.
            service.createAdapterInstanceCredential(new AdapterInstanceCredential("user-" + UUID.randomUUID(), ""));
            fail("empty password");
        } catch (RuntimeException expected) {
        }
        service.deleteAdapterInstanceCredentials(Arrays.asList(u1, u2));
        assertNull(service.fetchAdapterInstanceCredential(u1));
    }

    /**
     * The window is one hour: the end is the start plus 3,600,000 ms, in UTC, and the key is the
     * schedule's name.
     */
    private static MaintenanceSchedule newSchedule(String name, long start) {
        MaintenanceSchedule ms = new MaintenanceSchedule();
        ms.setKey(name);
        ms.setStartTime(start);
        ms.setEndTime(start + 3600000L);
        ms.setTimeZone("UTC");
        return ms;
    }

    @Test
    public void maintenanceSchedulesCreateReadUpdateDelete() {
        String n = "ms-" + UUID.randomUUID();
        XDBDocumentID id1 = service.createMaintenanceSchedule(newSchedule(n + "-1", 1000L));
        XDBDocumentID id2 = service.createMaintenanceSchedule(newSchedule(n + "-2", 2000L));
        UUID u1 = UUID.fromString(id1.getUUID());
        MaintenanceScheduleSearchParam p = new MaintenanceScheduleSearchParam();
        p.names = Arrays.asList(n + "-1", n + "-2");
        assertEquals(2, service.getMaintenanceSchedules(p).size());
        // getMSNameUuids maps each name to the UUID of its schedule's document id.
        assertEquals(UUID.fromString(id2.getUUID()), service.getMSNameUuids(Collections.singleton(n + "-2")).get(n + "-2"));

        try {
            // A taken name is refused whatever the new times are.
            service.createMaintenanceSchedule(newSchedule(n + "-2", 5L));
            fail("duplicate name");
        } catch (LocalizedRuntimeException expected) {
        }
        MaintenanceSchedule ms1 = newSchedule(n + "-2", 7000L);
        // ms1 carries id1 but the name of schedule 2, so the update is refused; after the rename
        // to n + "-1b" the same object updates, and the start time 7000 is stored.
        ms1.setId(id1);
        try {
            service.updateMaintenanceSchedule(ms1);
            fail("rename onto another schedule's name");
        } catch (LocalizedRuntimeException expected) {
        }
        ms1.setKey(n + "-1b");
        service.updateMaintenanceSchedule(ms1);
        p.names = Collections.singleton(n + "-1b");
        assertEquals(7000L, service.getMaintenanceSchedules(p).get(0).getStartTime());

        // Both schedules go, after which a name lookup by u1 returns an empty map.
        service.removeMaintenanceSchedule(new HashSet<>(Arrays.asList(u1, UUID.fromString(id2.getUUID()))));
        assertTrue(service.getMSUuidNames(Collections.singleton(u1)).isEmpty());
    }
}
