/*
 * Checks three stores fetched as Spring beans after StartExample.start: the active activity store
 * with its per-queue index, the set of queue ids, and the completed-results store with its
 * listeners. Each test writes rows with unique names or random ids and deletes them in finally, so
 * runs leave nothing behind. The helpers activity and results build rows to store, and ids turns
 * queue keys into ids so that order can be compared.
 */
package com.vmware.statsplatform.activity.persistence.v2;

import static com.vmware.statsplatform.activity.ActivityHost.unique;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.vmware.statsplatform.activity.api.ActivityCompletionState;
import com.vmware.statsplatform.activity.api.ActivityEntity;
import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.StartExample;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The activity, queue and completed-activity stores that the XML wires, on the real Cassandra.
 */
public class CassandraBasedStoresTest {

    @BeforeClass
    public static void start() {
        StartExample.start();
    }

    private static <T> T bean(String name, Class<T> type) {
        return SpringService.getInstance().getBean(name, type);
    }

    /**
     * Builds an unsaved activity in phase "first". Its queue is given by activityClass and the
     * entity id, matching the QueueId the first test builds.
     */
    private static Activity activity(String activityClass, ActivityEntity entity, int priority, long startTime) {
        Activity a = new Activity();
        // a name no definition has, so a running executor leaves these alone
        a.setActivityName(unique("stored"));
        a.setActivityClass(activityClass);
        a.setEntity(entity);
        a.setPriority(priority);
        a.setStartTime(startTime);
        a.setPhaseName("first");
        return a;
    }

    /**
     * Keeps the order of the keys, so the comparisons check queue order and not only membership.
     */
    private static List<UUID> ids(List<ActivityKey> keys) {
        List<UUID> ids = new ArrayList<UUID>();
        for (ActivityKey key : keys) {
            ids.add(key.getId());
        }
        return ids;
    }

    @Test
    public void activitiesAreStoredAndQueuedByPriorityThenStartTime() {
        ActivityDataService store = bean("activityDataService", ActivityDataService.class);
        String activityClass = unique("Stored");
        ActivityEntity entity = new ActivityEntity(unique("e"));
        QueueId queueId = new QueueId(activityClass, entity.getEntityId());
        Map<String, Serializable> args = new HashMap<String, Serializable>();
        args.put("k", "v");
        // Three rows go into one queue: priority 10 at start time 1000, and priority 50 at times
        // 3000 and 2000. The expected order is highest priority first, then earliest start:
        // highEarly, highLate, low. A limit of 2 keeps only the first two.
        UUID low = store.insert(activity(activityClass, entity, 10, 1000L), args);
        UUID highLate = store.insert(activity(activityClass, entity, 50, 3000L), null);
        UUID highEarly = store.insert(activity(activityClass, entity, 50, 2000L), null);
        try {
            assertEquals(Arrays.asList(highEarly, highLate, low), ids(store.queryByQueue(queueId, 10)));
            assertEquals(Arrays.asList(highEarly, highLate), ids(store.queryByQueue(queueId, 2)));

            Activity read = store.get(low);
            assertEquals(entity, read.getEntity());
            assertEquals(10, read.getPriority());
            assertEquals("v", store.getArguments(low).get("k"));
            // highLate was inserted with null arguments, and reading them back gives null rather
            // than an empty map.
            assertNull(store.getArguments(highLate));

            Map<String, Serializable> data = new HashMap<String, Serializable>();
            data.put("step", 2);
            // setUserData returns true for an existing row and false for an id with no row.
            assertTrue(store.setUserData(low, data));
            assertEquals(data, store.getUserData(low));
            assertFalse(store.setUserData(UUID.randomUUID(), data));

            read.setPhaseName("second");
            assertTrue(store.update(read));
            assertEquals("second", store.get(low).getPhaseName());
            // update returns false for an activity whose random id was never inserted.
            Activity unknown = activity(activityClass, entity, 1, 1L);
            unknown.setId(UUID.randomUUID());
            assertFalse(store.update(unknown));

            // deleting removes the row and its queue entry; the entry of an existing row is kept
            assertTrue(store.delete(low));
            assertNull(store.get(low));
            assertEquals(Arrays.asList(highEarly, highLate), ids(store.queryByQueue(queueId, 10)));
            // deleteInvalidActivityIndex returns false and keeps the entry while its row still
            // exists; the next line checks that both entries remain.
            assertFalse(store.deleteInvalidActivityIndex(highEarly, queueId, 50, 2000L));
            assertEquals(2, store.queryByQueue(queueId, 10).size());
        } finally {
            // low may already be gone. Deleting it again keeps the cleanup complete if an
            // assertion failed before the earlier delete.
            store.delete(low);
            store.delete(highLate);
            store.delete(highEarly);
        }
        assertTrue(store.queryByQueue(queueId, 10).isEmpty());
    }

    @Test
    public void queueIdsAreKeptUntilRemoved() {
        // a is added twice, yet a single remove makes exists false and a second remove returns
        // false, so duplicates are kept once.
        QueueDataService store = bean("activityQueueDataService", QueueDataService.class);
        QueueId a = new QueueId(unique("Queued"), unique("e"));
        QueueId b = new QueueId(unique("Queued"), unique("e"));
        store.add(a);
        store.add(b);
        store.add(a);
        assertTrue(store.exists(a));
        assertTrue(store.getAll().containsAll(Arrays.asList(a, b)));

        assertTrue(store.remove(a));
        assertFalse(store.exists(a));
        assertFalse(store.remove(a));
        assertFalse(store.getAll().contains(a));
        assertTrue(store.remove(b));
    }

    @Test
    public void completedResultsAreReadBackOldestFirst() throws Exception {
        CompletedActivityDataService store = bean("completedActivityDataService", CompletedActivityDataService.class);
        final List<UUID> notified = Collections.synchronizedList(new ArrayList<UUID>());
        // The listener records each id it is given; the test expects deleted ids to be reported.
        store.registerListener(notified::add);
        // older completes at base and newer at base + 1000. A query up to base + 500 includes
        // older but not newer, and one up to base + 1000 includes both, older first.
        long base = System.currentTimeMillis() - 3600000L;
        ActivityResults older = results(base, new ArrayList<String>(Arrays.asList("x", "y")));
        ActivityResults newer = results(base + 1000, null);
        store.insert(older);
        store.insert(newer);
        try {
            // The random third id has no row and is left out of the map, so three ids give two
            // entries.
            Map<UUID, ActivityResults> read = store.get(Arrays.asList(older.getId(), newer.getId(), UUID.randomUUID()));
            assertEquals(2, read.size());
            assertEquals(Arrays.asList("x", "y"), read.get(older.getId()).getActivityResults());
            assertEquals(older.getEntity(), read.get(older.getId()).getEntity());
            assertEquals(ActivityCompletionState.SUCCESS, read.get(newer.getId()).getCompletionState());
            assertNull(read.get(newer.getId()).getActivityResults());

            List<UUID> upToOlder = store.queryByCompletionTime(base + 500, Integer.MAX_VALUE);
            assertTrue(upToOlder.contains(older.getId()));
            assertFalse(upToOlder.contains(newer.getId()));
            List<UUID> upToNewer = store.queryByCompletionTime(base + 1000, Integer.MAX_VALUE);
            assertTrue(upToNewer.indexOf(older.getId()) < upToNewer.indexOf(newer.getId()));
        } finally {
            store.delete(Arrays.asList(older.getId(), newer.getId()));
        }
        assertFalse(store.exists(older.getId()));
        assertFalse(store.exists(newer.getId()));
        long deadline = System.currentTimeMillis() + 5000;
        // Notifications may arrive late, so the test polls up to 5 s for newer and then checks
        // older.
        while (!notified.contains(newer.getId()) && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        assertTrue(notified.contains(older.getId()));
    }

    @Test
    public void listenersStayRegisteredAfterClear() throws Exception {
        CompletedActivityDataService store = bean("completedActivityDataService", CompletedActivityDataService.class);
        final List<UUID> notified = Collections.synchronizedList(new ArrayList<UUID>());
        store.registerListener(notified::add);
        // clear runs after the listener was registered, and the insert that follows must still
        // notify it.
        store.clear();
        ActivityResults done = results(System.currentTimeMillis(), null);
        store.insert(done);
        try {
            long deadline = System.currentTimeMillis() + 5000;
            while (!notified.contains(done.getId()) && System.currentTimeMillis() < deadline) {
                Thread.sleep(50);
            }
            assertTrue(notified.contains(done.getId()));
        } finally {
            store.delete(Collections.singletonList(done.getId()));
        }
    }

    /**
     * Builds a successful result with a random id, a start time 10 ms before completionTime, and
     * value as the results, which may be null.
     */
    private static ActivityResults results(long completionTime, Serializable value) {
        ActivityResults r = new ActivityResults();
        r.setId(UUID.randomUUID());
        r.setActivityName(unique("done"));
        r.setEntity(new ActivityEntity(unique("e")));
        r.setCompletionState(ActivityCompletionState.SUCCESS);
        r.setStartTime(completionTime - 10);
        r.setCompletionTime(completionTime);
        r.setActivityResults(value);
        return r;
    }
}
