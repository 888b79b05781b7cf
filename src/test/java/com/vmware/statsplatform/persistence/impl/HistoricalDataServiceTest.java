/*
 * Exercises the historical data service and the shard client over one set of stored historical
 * resources. The resource() helper builds a resource version with a start time, the "config|owner"
 * property and relations, and the tests insert, update and query it. They check versions read as
 * of a time, lifetime, property periods, changelog, relationship actions, added metric ids,
 * deletes and the retention cleaner. Each test uses random UUIDs and internal ids, so tests share
 * the store without meeting, and several loop twice to check that a second resource behaves the
 * same.
 */
package com.vmware.statsplatform.persistence.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.integrien.alive.common.util.Pair;
import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.StartExample;
import com.vmware.statsplatform.persistence.his.HisChangeLogDb;
import com.vmware.statsplatform.persistence.his.HisPropertiesResult.PropertyPeriod;
import com.vmware.statsplatform.persistence.his.HisRelationshipDb;
import com.vmware.statsplatform.persistence.his.HisResourceData;
import com.vmware.statsplatform.persistence.his.HisUpdateResult;
import com.vmware.statsplatform.persistence.his.IHisShardClient;
import com.vmware.statsplatform.persistence.his.IHistoricalDataService;
import com.vmware.statsplatform.persistence.his.IHistoricalDataService.RelationshipAction;
import com.vmware.statsplatform.persistence.resource.RelationResourceId;
import com.vmware.statsplatform.persistence.resource.ResourceKey;
import com.vmware.statsplatform.persistence.resource.ResourceProperty;
import com.vmware.statsplatform.persistence.resource.ResourcePropertyType;
import com.vmware.vcops.platform.common.ObjectType;
import com.vmware.vcops.platform.common.XDBDocumentID;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Historical resources through the wired historicalDataService and hisShardClient: versions,
 * lifetime, properties, changelog, relationship actions, metric ids, deletes and retention.
 */
public class HistoricalDataServiceTest {

    private static final long HOUR = 3600000L;
    private static final long DAY = 24 * HOUR;
    /**
     * Source of the random internal ids, so resources from different tests and runs do not share
     * one.
     */
    private static final Random RANDOM = new Random();

    @BeforeClass
    public static void start() {
        StartExample.start();
    }

    /**
     * Looked up on each call instead of being kept in a field.
     */
    private static IHistoricalDataService service() {
        return SpringService.getBean(SpringService.Beans.DataService.HISTORICAL, IHistoricalDataService.class);
    }

    private static IHisShardClient shardClient() {
        return SpringService.getBean(SpringService.Beans.DataService.HIS_SHARDING_CLIENT, IHisShardClient.class);
    }

    /** A resource with the resource property "config|owner", with relations, from the given time on. */
    private static HisResourceData resource(UUID uuid, int internalId, String name, long start, String owner,
            RelationResourceId... relations) {
        // Relations are copied into an ArrayList, so the version's relation list is never a
        // fixed-size array view.
        HisResourceData data = new HisResourceData(
                new XDBDocumentID(ObjectType.HISTORICAL_RESOURCE, uuid.toString(), internalId));
        data.setResourceKey(new ResourceKey("HisTestAdapter", "HisTestKind", name));
        data.setStartDate(new Date(start));
        data.setResourceProperties(new ArrayList<ResourceProperty>(Collections.singletonList(
                new ResourceProperty(ResourcePropertyType.STRING, "config|owner", owner))));
        data.setRelationResourceIds(new ArrayList<RelationResourceId>(Arrays.asList(relations)));
        return data;
    }

    private static int newInternalId() {
        // nextInt gives 0 to Integer.MAX_VALUE - 100001, so the id falls between 100000 and
        // Integer.MAX_VALUE - 1 and stays clear of small ids such as the 1 used for the unknown
        // resource.
        return 100000 + RANDOM.nextInt(Integer.MAX_VALUE - 100000);
    }

    private static RelationResourceId child() {
        // A CHILD relation to a new random resource; only its UUID is compared below.
        return new RelationResourceId("CHILD", null, new XDBDocumentID(ObjectType.RESOURCE,
                UUID.randomUUID().toString(), newInternalId()), null, 1L);
    }

    private static Set<String> uuids(Collection<RelationResourceId> ids) {
        // A sorted set of UUIDs, so relation lists compare by member alone, whatever their order
        // or extra fields.
        Set<String> result = new TreeSet<String>();
        for (RelationResourceId id : ids) {
            result.add(id.getResourceId().getUUID());
        }
        return result;
    }

    private static List<PropertyPeriod> ownerPeriods(UUID uuid) {
        // The periods of the owner property across all versions, with no filters, in time order.
        return service().retrieveHistoricalResourceProperties(uuid.toString(), Collections.singleton("config|owner"),
                null, null, null).getProperties().get("config|owner");
    }

    @Test
    public void insertUpdateAndReadAsOfATime() {
        // Three hours back with one-hour steps, so both versions are in the past.
        long t1 = System.currentTimeMillis() - 3 * HOUR;
        long t2 = t1 + HOUR;
        for (int i = 0; i < 2; i++) {
            UUID uuid = UUID.randomUUID();
            int internalId = newInternalId();
            service().insertResource(resource(uuid, internalId, "vm-" + i, t1, "alice"));
            HisUpdateResult update = service().updateResource(resource(uuid, internalId, "vm-" + i + "b", t2, "bob"));
            // Version ids are start times written as strings, here t1 and t2.
            assertEquals(String.valueOf(t1), update.getPreviousDocumentID().getVersionId());
            assertEquals(String.valueOf(t2), update.getUpdatedDocumentID().getVersionId());

            HisResourceData first = service().retrieveHistoricalResourceAtTime(uuid.toString(), new Date(t1 + 1));
            assertEquals("vm-" + i, first.getResourceKey().getResourceName());
            assertEquals("alice", first.getResourceProperties().get(0).getPropertyValue());
            // The first version ends 1 ms before the second one starts.
            assertEquals(new Date(t2 - 1), first.getEndDate());
            HisResourceData current = service().retrieveHistoricalResource(uuid.toString());
            assertEquals("vm-" + i + "b", current.getResourceKey().getResourceName());
            // A later version keeps the creation time of the first one.
            assertEquals(new Date(t1), current.getLifetime().getCreationTime());
            // Before t1 there is no version to read.
            assertNull(service().retrieveHistoricalResourceAtTime(uuid.toString(), new Date(t1 - 1)));
            assertEquals(2, service().retrieveHistoricalResources(uuid.toString(), null, null).size());
            assertEquals(Arrays.asList("alice", "bob"), Arrays.asList(ownerPeriods(uuid).get(0).getValue(),
                    ownerPeriods(uuid).get(1).getValue()));

            // From t2 on there is one change, a MODIFY from "alice" to "bob", which can also be
            // read back alone by its id.
            List<HisChangeLogDb> changes = service().retrieveHisChangelogs(uuid.toString(), new Date(t2), null);
            assertEquals(1, changes.size());
            assertEquals(HisChangeLogDb.ChangeType.MODIFY, changes.get(0).getChangeType());
            assertEquals("alice", changes.get(0).getPreviousValue().getValue());
            assertEquals("bob", service().retrieveHisChangelog(changes.get(0).getId()).getCurrentValue().getValue());
        }
    }

    @Test
    public void updateOfAnUnknownResourceFailsAndWritesNothing() {
        UUID uuid = UUID.randomUUID();
        // The same failing update goes through the service and through the shard client. Neither
        // writes anything, so there is no lifetime and the changelog lookup gives null rather than
        // an empty list.
        assertFalse(service().updateResource(resource(uuid, newInternalId(), "ghost", 1000L, "x")).isSucceeded());
        assertFalse(shardClient().updateResource(resource(uuid, newInternalId(), "ghost", 1000L, "x")).isSucceeded());
        assertNull(service().retrieveHistoricalResourceLifetime(uuid.toString()));
        assertNull(service().retrieveHisChangelogs(uuid.toString(), null, null));
    }

    @Test
    public void relationshipActionsAreReadAsOfATimeAndPerVersion() {
        long t1 = System.currentTimeMillis() - 4 * HOUR;
        long t2 = t1 + HOUR;
        UUID parent = UUID.randomUUID();
        int parentId = newInternalId();
        RelationResourceId c1 = child();
        RelationResourceId c2 = child();
        // The parent starts with c1 and c2 at t1. The update at t2 carries no relations, and the
        // DELETE action then removes only c1.
        shardClient().insertResource(resource(parent, parentId, "host", t1, "ops", c1, c2));
        service().updateResource(resource(parent, parentId, "host", t2, "dev"));
        HisUpdateResult result = shardClient().handleRelationshipAction(
                resource(parent, parentId, "host", t2, "dev", c1), RelationshipAction.DELETE);
        assertEquals(parent.toString(), result.getUpdatedDocumentID().getUUID());

        // As of t1 + 1 both children are related; as of t2 + 1 only c2.
        assertEquals(uuids(Arrays.asList(c1, c2)), uuids(service().retrieveHistoricalResourceAtTime(
                parent.toString(), new Date(t1 + 1)).getRelationResourceIds()));
        assertEquals(uuids(Arrays.asList(c2)), uuids(service().retrieveHistoricalResourceAtTime(
                parent.toString(), new Date(t2 + 1)).getRelationResourceIds()));
        List<HisResourceData> versions = new ArrayList<HisResourceData>(
                service().retrieveHistoricalResources(parent.toString(), null, null));
        assertEquals(uuids(Arrays.asList(c1, c2)), uuids(versions.get(0).getRelationResourceIds()));
        assertEquals(uuids(Arrays.asList(c2)), uuids(versions.get(1).getRelationResourceIds()));
        // c1's first period has an end time; c2's is still open.
        for (HisRelationshipDb.Relationship relationship : service().retrieveHistoricalResourceRelationships(
                parent.toString()).getRelationships()) {
            boolean ended = relationship.getRelationResourceId().getResourceId().getUUID()
                    .equals(c1.getResourceId().getUUID());
            assertEquals(ended, relationship.getPeriods().get(0).getEndTime() != null);
        }
        // The reverse lookup from c2 finds the parent, with one period, since c2 was never
        // removed.
        List<HisRelationshipDb> parents = service().retrieveHistoricalResourcesContainingRelationship(
                c2.getResourceId().getUUID(), "HisTestAdapter", "HisTestKind");
        assertEquals(parent.toString(), parents.get(0).getId().getUUID());
        assertEquals(1, parents.get(0).getRelationships().get(0).getPeriods().size());
    }

    @Test
    public void setPurgesRelationsUnknownToTheCacheAndAnEmptyListWritesNothing() {
        long t1 = System.currentTimeMillis() - 4 * HOUR;
        UUID parent = UUID.randomUUID();
        int parentId = newInternalId();
        service().insertResource(resource(parent, parentId, "host", t1, "ops", child()));
        // SET with an empty relation list writes no version, so the updated id is null and the old
        // relation stays.
        HisUpdateResult nothing = service().handleRelationshipAction(
                resource(parent, parentId, "host", t1 + HOUR, "ops"), RelationshipAction.SET);
        assertNull(nothing.getUpdatedDocumentID());
        assertEquals(1, service().retrieveHistoricalResourceRelationships(parent.toString()).getRelationships().size());

        // SET with one new child leaves no relationships at all, neither the old child nor the new
        // one.
        service().handleRelationshipAction(resource(parent, parentId, "host", t1 + HOUR, "ops", child()),
                RelationshipAction.SET);
        assertTrue(service().retrieveHistoricalResourceRelationships(parent.toString()).getRelationships().isEmpty());
    }

    @Test
    public void metricIdsAddedLaterStartANewVersion() {
        long t1 = System.currentTimeMillis() - 3 * HOUR;
        long t2 = t1 + HOUR;
        for (int i = 0; i < 2; i++) {
            UUID uuid = UUID.randomUUID();
            HisResourceData data = resource(uuid, newInternalId(), "vm-" + i, t1, "ops");
            service().insertResource(data);
            Set<Integer> ids = new HashSet<Integer>(Arrays.asList(10 + i, 20 + i));
            // Adding ids at t2 ends the t1 version and starts one at t2. The pair holds both
            // version ids; only the new version has the ids, and the old one has null.
            Pair<XDBDocumentID, XDBDocumentID> versions = service().addResourceMetricIds(data, ids, new Date(t2));
            assertEquals(String.valueOf(t1), versions.getfirst().getVersionId());
            assertEquals(String.valueOf(t2), versions.getsecond().getVersionId());
            assertEquals(ids, service().retrieveHistoricalResource(uuid.toString()).getMetricKeyIds());
            assertNull(service().retrieveHistoricalResourceAtTime(uuid.toString(), new Date(t1 + 1)).getMetricKeyIds());
            // Ids already there start no version.
            service().addResourceMetricIds(data, Collections.singleton(10 + i), new Date(t2 + HOUR));
            assertEquals(2, service().retrieveHistoricalResources(uuid.toString(), null, null).size());
        }
        HisResourceData unknown = resource(UUID.randomUUID(), newInternalId(), "ghost", t1, "ops");
        // For a resource that was never inserted, no new version is made and the second id is
        // null.
        assertNull(service().addResourceMetricIds(unknown, Collections.singleton(1), new Date(t2)).getsecond());
    }

    @Test
    public void deleteRecordsTheDeletionTimeOnce() {
        long t1 = System.currentTimeMillis() - 3 * HOUR;
        for (int i = 0; i < 2; i++) {
            UUID uuid = UUID.randomUUID();
            XDBDocumentID id = new XDBDocumentID(ObjectType.HISTORICAL_RESOURCE, uuid.toString(), newInternalId());
            shardClient().insertOrUpdateResource(resource(uuid, id.getInternalId(), "vm-" + i, t1, "ops"));
            // The timestamped delete records t1 + HOUR, and the plain delete after it leaves that
            // time unchanged.
            shardClient().deleteResourceWithTimestamp(id, new Date(t1 + HOUR));
            shardClient().deleteResource(id);
            assertEquals(new Date(t1 + HOUR), service().retrieveHistoricalResourceLifetime(uuid.toString())
                    .getDeletionTime());
            // From t1 + 2 hours on, no versions are returned.
            assertTrue(service().retrieveHistoricalResources(uuid.toString(), new Date(t1 + 2 * HOUR), null).isEmpty());
        }
        UUID unknown = UUID.randomUUID();
        // Deleting an unknown id creates no lifetime.
        service().deleteResource(new XDBDocumentID(ObjectType.HISTORICAL_RESOURCE, unknown.toString(), 1));
        assertNull(service().retrieveHistoricalResourceLifetime(unknown.toString()));
    }

    @Test
    public void retentionCleanerPurgesPeriodsThatEndedBeforeTheRetentionDays() throws InterruptedException {
        // With no period set, the cleaner reads the retention days from the global settings (90).
        long old = System.currentTimeMillis() - 200 * DAY;
        // Owner periods are "ops" from 200 to 199 days back, "dev" from 199 to 10 days back, and
        // "qa" from 10 days on. Only "ops" ended more than 90 days ago.
        long recent = System.currentTimeMillis() - 10 * DAY;
        UUID[] uuids = { UUID.randomUUID(), UUID.randomUUID() };
        for (UUID uuid : uuids) {
            int internalId = newInternalId();
            service().insertResource(resource(uuid, internalId, "vm", old, "ops"));
            service().updateResource(resource(uuid, internalId, "vm", old + DAY, "dev"));
            service().updateResource(resource(uuid, internalId, "vm", recent, "qa"));
        }
        HisRetentionCleaner cleaner = new HisRetentionCleaner(shardClient(), 60, 0);
        cleaner.start();
        // Polls up to 100 times at 100 ms, about 10 seconds, until the second resource has no more
        // than two owner periods left.
        for (int i = 0; i < 100 && ownerPeriods(uuids[1]).size() > 2; i++) {
            Thread.sleep(100);
        }
        cleaner.stopAndWait(5000);
        for (UUID uuid : uuids) {
            List<PropertyPeriod> periods = ownerPeriods(uuid);
            // "ops" is purged and "dev" and "qa" remain for both resources, while the version at
            // old + 1 can still be read by name, so only the property periods are cut.
            assertEquals(Arrays.asList("dev", "qa"), Arrays.asList(periods.get(0).getValue(), periods.get(1).getValue()));
            assertEquals("vm", service().retrieveHistoricalResourceAtTime(uuid.toString(), new Date(old + 1))
                    .getResourceKey().getResourceName());
        }
    }
}
