/*
 * Integration tests that start the persistence stack once and then drive the global key-value
 * store through several routes: the raw Cassandra store with request and result objects, the
 * versioned wrapper with metadata and deletes, namespace listeners fed from a blocking queue, the
 * host's key-value service reached by method name through the function handler, and the purge of
 * old job contexts. The class keeps two beans in static fields, and `start()` sets them before any
 * test runs. Most tests build a fresh namespace from a random UUID, so no test sees entries left
 * by another test or by an earlier run.
 */
package com.vmware.statsplatform.persistence.global;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.vmware.statsplatform.persistence.PersistenceService;
import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.StartExample;
import com.vmware.statsplatform.persistence.exception.GlobalDataVersionMismatchException;
import com.vmware.statsplatform.persistence.globaldata.GlobalStringData;
import com.vmware.statsplatform.persistence.remediation.JobContext;
import com.vmware.statsplatform.persistence.remediation.JobContextEntry;
import com.vmware.statsplatform.persistence.remediation.RemediationState;
import com.vmware.vcops.kvstore.model.ActionResult;
import com.vmware.vcops.kvstore.model.ActionResultItem;
import com.vmware.vcops.kvstore.model.BatchActionRequest;
import com.vmware.vcops.kvstore.model.BatchActionResult;
import com.vmware.vcops.kvstore.model.ClassType;
import com.vmware.vcops.kvstore.model.NamespaceRequest;
import com.vmware.vcops.kvstore.model.QueryByKeysRequest;
import com.vmware.vcops.kvstore.model.StringValue;
import com.vmware.vcops.kvstore.model.ValueType;
import com.vmware.vcops.kvstore.model.data.Action;
import com.vmware.vcops.kvstore.model.data.ActionItem;
import com.vmware.vcops.kvstore.model.data.Item;
import com.vmware.vcops.platform.api.KVStoreService;
import com.vmware.vcops.platform.gemfire.GemfireFunctionHandler;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.geode.cache.execute.FunctionService;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The global store as the start wires it: the Cassandra store behind "kvstore", the wrapper
 * "globalPersistence" with versions, metadata and change notifications, the key-value service the
 * host calls, and the purge of old job contexts.
 */
public class GlobalPersistenceTest {

    /**
     * The Cassandra store, used directly with builder-made requests, so its results and per-item
     * actions can be checked without the wrapper.
     */
    private static GlobalPersistenceCassandraImpl kvstore;
    /**
     * The wrapper used by most tests; it adds version checks, metadata and change notifications on
     * top of the store.
     */
    private static IGlobalPersistence global;

    @BeforeClass
    public static void start() {
        // This runs once for the class before the lookups below, and every test relies on the two
        // fields it fills.
        StartExample.start();
        kvstore = SpringService.getInstance().getBean("kvstore", GlobalPersistenceCassandraImpl.class);
        global = SpringService.getInstance().getBean("globalPersistence", IGlobalPersistence.class);
    }

    private static String namespace() {
        // Builds "ns" plus the first 20 of the 32 hex digits of a UUID with its dashes removed,
        // for a 22-character name of letters and digits, which is new in each test.
        return "ns" + UUID.randomUUID().toString().replace("-", "").substring(0, 20);
    }

    private static GlobalStringData data(String key, String content) {
        // Every item starts with version 1; the later tests show that a put writes the resulting
        // stored version back into this object.
        return new GlobalStringData(key, content, 1L, null);
    }

    /**
     * A PUT item for the raw store with replace set to true; the tests pass the namespace name as
     * the class type, matching the single class type that the namespace registers.
     */
    private static ActionItem put(String classType, String key, String value) {
        ActionItem item = new ActionItem();
        item.setClassType(classType);
        item.setKey(key);
        item.setAction(Action.PUT);
        item.setValue(new StringValue(value));
        item.setReplaceValue(true);
        return item;
    }

    @Test
    public void kvstoreStoresTwoItemsInOneNamespaceAndReadsThemBack() {
        String ns = namespace();
        // The namespace gets one class type with the same name and version checking on;
        // `anyFailure()` being false means it was created.
        assertFalse(kvstore.createOrUpdateNamespace(new NamespaceRequest.Builder().setNamespace(ns)
                .addClassType(new ClassType.Builder().setName(ns).setNeedVersionCheck(true).build()).build())
                .anyFailure());
        BatchActionRequest batch = new BatchActionRequest.Builder().setNamespace(ns).build();
        batch.getActionItems().add(put(ns, "k1", "one"));
        batch.getActionItems().add(put(ns, "k2", "two"));
        BatchActionResult result = kvstore.batchAction(batch);
        assertFalse(result.getErrorString(), result.anyFailure());
        // Both keys are new, so each result item must report ADDED rather than an update.
        for (ActionResultItem done : result.getActionResultItems()) {
            assertEquals(ActionResult.ADDED, done.getAction());
        }

        Map<String, String> read = new HashMap<String, String>();
        // "absent" is asked for as well, but `read` must end up with exactly two entries, so a key
        // that was never stored yields no item at all.
        for (Item item : kvstore.query(new QueryByKeysRequest.Builder().setNamespace(ns).setClassType(ns)
                .setKeys(new HashSet<String>(Arrays.asList("k1", "k2", "absent"))).setValueType(ValueType.STRING)
                .setReturnValue(true).build()).getResults()) {
            read.put(item.getKey(), ((StringValue) item.getValue()).getValue());
            // A freshly added item carries version 1.
            assertEquals(1L, item.getVersion());
        }
        Map<String, String> expected = new HashMap<String, String>();
        expected.put("k1", "one");
        expected.put("k2", "two");
        assertEquals(expected, read);
    }

    @Test
    public void putGetQueryAndDeleteWithVersions() {
        // The dots check that a namespace name may contain them.
        String ns = namespace() + ".with-dots";
        global.createNamespace(ns);
        assertTrue(global.checkIfNamespaceExists(ns));
        // The metadata field is declared before the puts that set its values.
        global.addMetadata(ns, Collections.singleton("rack.name"));

        GlobalStringData a = data("item-a", "alpha");
        GlobalStringData b = data("item-b", "beta");
        global.putWithMetadata(ns, a, Collections.singletonMap("rack.name", "r1"), true);
        global.putWithMetadata(ns, b, Collections.singletonMap("rack.name", "r2"), true);
        // The put wrote the stored version back into `a`: 1 for a new item.
        assertEquals(1L, a.getVersion());

        assertEquals("alpha", ((GlobalStringData) global.get(ns, "item-a")).getContent());
        assertEquals(new HashSet<String>(Arrays.asList("item-a", "item-b")), global.getAllKeys(ns));
        assertEquals(Collections.singleton("item-b"), global.queryByMetadata(ns, "rack.name", "r2").keySet());
        assertEquals("r1", global.getAllMetadata(ns).get("item-a").get("rack.name"));
        // The prefix "ITEM-" is upper case yet matches both lower-case keys, so this query
        // compares prefixes without regard to case.
        assertEquals(2, global.queryStartsWith(ns, null, "ITEM-").size());

        // an update carries the version read; a stale version is refused and changes nothing
        GlobalStringData a2 = data("item-a", "alpha 2");
        // Version 1 matches the stored copy, so the check passes and the put raises the version to
        // 2 in both the store and `a2`.
        a2.setVersion(1L);
        global.put(ns, a2, true);
        assertEquals(2L, a2.getVersion());
        GlobalStringData stale = data("item-a", "stale");
        // Version 1 is now behind the stored 2, so this put must be refused.
        stale.setVersion(1L);
        try {
            global.put(ns, stale, true);
            fail("a stale version must be refused");
        } catch (GlobalDataVersionMismatchException expected) {
        }
        GlobalStringData stored = (GlobalStringData) global.get(ns, "item-a");
        assertEquals("alpha 2", stored.getContent());
        assertEquals(2L, stored.getVersion());

        // Only the delete set is given here; it removes item-a.
        global.batchAction(ns, null, null, Collections.singleton("item-a"), false);
        assertNull(global.get(ns, "item-a"));
        // Both keys are asked for, but the deleted one is left out of the returned map rather than
        // mapped to null.
        assertEquals(Collections.singleton("item-b"), global.batchGet(ns,
                new HashSet<String>(Arrays.asList("item-a", "item-b"))).keySet());
        // Clearing the entries leaves the namespace itself in place, since `getAllKeys` on it
        // still returns an empty set afterwards.
        global.deleteAllEntries(ns);
        assertTrue(global.getAllKeys(ns).isEmpty());
    }

    /** A listener of one namespace whose keys match a filter; it queues what it is told. */
    private static final class Listener implements KvStoreNamespaceListener {
        /**
         * The random suffix gives each listener its own name among those registered.
         */
        final String name = "listener-" + UUID.randomUUID();
        final String namespace;
        /**
         * Notifications arrive through `change` and may come from another thread; the tests wait
         * on this queue with a timeout instead of sleeping.
         */
        final BlockingQueue<Map<String, ChangeType>> changes = new LinkedBlockingQueue<Map<String, ChangeType>>();

        Listener(String namespace) {
            this.namespace = namespace;
        }

        public void change(Map<String, ChangeType> keys) {
            changes.add(keys);
        }

        public String getFilter() {
            // Keys are matched against this pattern, so "watched-1" is reported and "ignored" is
            // not.
            return "watched-.*";
        }

        public boolean sendMeDeleteAll() {
            // Returning true makes `deleteAllEntries` arrive as one map entry under `DELETE_ALL`
            // rather than as one entry per key.
            return true;
        }

        public String getName() {
            return name;
        }

        public String getNamesapce() {
            return namespace;
        }
    }

    @Test
    public void listenersHearTheChangesOfTheirNamespaceThatMatchTheirFilter() throws Exception {
        String ns = namespace();
        global.createNamespace(ns);
        Listener listener = new Listener(ns);
        global.registerNotificationListener(listener);
        try {
            // another namespace is not heard
            String other = namespace();
            global.createNamespace(other);
            // A matching key in another namespace; if it were reported, it would be the first map
            // polled below and the next assertion would fail.
            global.put(other, data("watched-x", "x"), false);

            GlobalStringData one = data("watched-1", "1");
            // One batch of three puts arrives as a single map, holding only the two keys that
            // match the filter.
            global.batchAction(ns, new HashSet<IGlobalSerializable>(Arrays.asList(one, data("watched-2", "2"),
                    data("ignored", "3"))), null, null, false);
            Map<String, IGlobalPersistenceLisenter.ChangeType> expected = new HashMap<>();
            expected.put("watched-1", IGlobalPersistenceLisenter.ChangeType.ADDED);
            expected.put("watched-2", IGlobalPersistenceLisenter.ChangeType.ADDED);
            assertEquals(expected, listener.changes.poll(20, TimeUnit.SECONDS));

            // Putting the same object again, with its version written back by the batch, passes
            // the check and is reported as UPDATED.
            global.put(ns, one, true);
            assertEquals(Collections.singletonMap("watched-1", IGlobalPersistenceLisenter.ChangeType.UPDATED),
                    listener.changes.poll(20, TimeUnit.SECONDS));

            global.deleteAllEntries(ns);
            assertEquals(Collections.singletonMap(IGlobalPersistenceLisenter.DELETE_ALL,
                    IGlobalPersistenceLisenter.ChangeType.DELETED), listener.changes.poll(20, TimeUnit.SECONDS));
        } finally {
            // Removal sits in `finally`, so a failed assertion does not leave the listener
            // registered for later tests.
            global.removeNotificationListener(listener);
        }
        global.put(ns, data("watched-3", "3"), false);
        // Once the listener is removed, a matching put yields nothing within two seconds.
        assertNull(listener.changes.poll(2, TimeUnit.SECONDS));
    }

    /** Calls the key-value service as the host does: through the function handler of the start. */
    @SuppressWarnings("unchecked")
    private static <T> T host(String method, Object... args) throws Throwable {
        // The function registered under `FUNCTION_ID` dispatches on "KVStoreService." plus the
        // method name with the given arguments, which is how the host reaches the service.
        GemfireFunctionHandler.Reply reply = ((GemfireFunctionHandler) FunctionService
                .getFunction(GemfireFunctionHandler.FUNCTION_ID)).invoke("KVStoreService." + method, args);
        if (!reply.isSucceeded()) {
            // The service's own exception is rethrown when the reply carries one, so tests can
            // catch `VersionMismatchException` or `IllegalArgumentException` directly; otherwise
            // the reply's message becomes an AssertionError.
            throw reply.getError() != null ? reply.getError() : new AssertionError(reply.getErrorMessage());
        }
        // This cast is unchecked, so a wrong expected type only shows up as a ClassCastException
        // at the caller.
        return (T) reply.getValue();
    }

    @Test
    public void theKeyValueServiceOfTheHostKeepsEntriesInFolders() throws Throwable {
        // Any folder will do here; the test takes the first constant.
        KVStoreService.Folder folder = KVStoreService.Folder.values()[0];
        String k1 = "k1-" + UUID.randomUUID(), k2 = "k2-" + UUID.randomUUID();
        host("putOrUpdateAll", folder, Arrays.asList(KVStoreService.KVStoreEntry.newEntry(k1, "v1"),
                KVStoreService.KVStoreEntry.newEntry(k2, "v2")), false);

        KVStoreService.KVStoreEntry<String> e1 = host("get", folder, k1);
        assertEquals(k1, e1.getKey());
        assertEquals("v1", e1.getValue());
        // Three keys are asked for and two entries come back, so a missing key is skipped rather
        // than returned as an empty entry.
        assertEquals(2, ((List<?>) host("getAll", folder, new HashSet<String>(Arrays.asList(k1, k2, "absent")))).size());
        assertTrue(((Set<?>) host("getKeysOf", folder)).containsAll(Arrays.asList(k1, k2)));

        // a versioned update: the stored version passes, an old one is refused
        host("putOrUpdate", folder, KVStoreService.KVStoreEntry.newEntry(k1, "v1b", 1L, e1.getVersion()), true);
        try {
            // This carries the same version as the update before it, which that update has already
            // moved past, so it must fail.
            host("putOrUpdate", folder, KVStoreService.KVStoreEntry.newEntry(k1, "v1c", 1L, e1.getVersion()), true);
            fail("an old version must be refused");
        } catch (KVStoreService.VersionMismatchException expected) {
            // The refusal names the folder the entry belongs to.
            assertEquals(folder, expected.getFolder());
        }
        try {
            // A key made only of a space counts as blank and is refused; it surfaces as
            // `IllegalArgumentException` because `host` rethrows the service's error.
            host("get", folder, " ");
            fail("a blank key is refused");
        } catch (IllegalArgumentException expected) {
        }

        host("delete", folder, k1);
        assertNull(host("get", folder, k1));
        // The delete removed only k1.
        assertEquals("v2", ((KVStoreService.KVStoreEntry<String>) host("get", folder, k2)).getValue());
    }

    private static JobContext job(RemediationState state, long ageDays) {
        // The entry is dated `ageDays` days before now; for 400 that is 400 × 86,400,000 =
        // 34,560,000,000 ms back.
        Date date = new Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(ageDays));
        // The random key keeps these jobs apart from any others already in the shared remediation
        // namespace.
        return new JobContext(UUID.randomUUID().toString(), Arrays.asList(new JobContextEntry(state, date)));
    }

    @Test
    public void thePurgeTimerDeletesOnlyJobsStartedLongerAgoThanTheRetention() throws Exception {
        // This namespace has a fixed name, unlike the random ones above, because the timer reads
        // this namespace.
        global.createNamespace(JobContextKvPurgeTimer.REMEDIATION_NAMESPACE);
        JobContext oldStarted = job(RemediationState.STARTED, 400);
        JobContext oldDone = job(RemediationState.COMPLETED, 400);
        JobContext fresh = job(RemediationState.STARTING, 0);
        for (JobContext j : Arrays.asList(oldStarted, oldDone, fresh)) {
            global.put(JobContextKvPurgeTimer.REMEDIATION_NAMESPACE, j, false);
        }

        // `doRun` is called directly, so the purge happens now instead of on its schedule.
        new JobContextKvPurgeTimer().doRun();

        // Old and STARTED: the only one of the three jobs that is purged.
        assertNull(global.get(JobContextKvPurgeTimer.REMEDIATION_NAMESPACE, oldStarted.getUniqueKey()));
        // Equally old but COMPLETED, so it is kept; the outcome depends on the state as well as
        // the age.
        assertNotNull(global.get(JobContextKvPurgeTimer.REMEDIATION_NAMESPACE, oldDone.getUniqueKey()));
        assertNotNull(global.get(JobContextKvPurgeTimer.REMEDIATION_NAMESPACE, fresh.getUniqueKey()));

        // the timer the start scheduled on the host's executor is kept when it is started again
        String timer = JobContextKvPurgeTimer.class.getSimpleName();
        // The start registered the timer under its simple class name.
        Object scheduled = StartExample.TASK_EXECUTOR.getTask(timer);
        PersistenceService.startJobContextKvPurgeTimer(StartExample.TASK_EXECUTOR);
        // Starting it again leaves the very same task object in place rather than scheduling a
        // second one.
        assertSame(scheduled, StartExample.TASK_EXECUTOR.getTask(timer));
    }
}
