/*
 * Drives the layer's resource change phases and its changelog sync activity through the
 * activityService bean that StartExample wires up, which is started once for the whole class.
 * Resource phases run against a proxy listener that logs each call, so the tests can check which
 * listener calls happened and in what order. The last test calls the retry rules of both kinds of
 * phase directly, without running them.
 */
package com.vmware.statsplatform.activity;

import static com.vmware.statsplatform.activity.ActivityHost.args;
import static com.vmware.statsplatform.activity.ActivityHost.unique;
import static com.vmware.statsplatform.persistence.ResourceChangeHandlerActivities.ARG_DATA;
import static com.vmware.statsplatform.persistence.ResourceChangeHandlerActivities.ARG_RESOURCE_ID;
import static com.vmware.statsplatform.persistence.his.SyncChangelogsActivity.SYNC_CHANGELOGS_PARAMETER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.vmware.statsplatform.activity.api.ActivityCompletionState;
import com.vmware.statsplatform.activity.api.ActivityDefinition;
import com.vmware.statsplatform.activity.api.ActivityEntity;
import com.vmware.statsplatform.activity.api.ActivityExecutionArguments;
import com.vmware.statsplatform.activity.api.ActivityExecutionResults;
import com.vmware.statsplatform.activity.api.ActivityPhase;
import com.vmware.statsplatform.activity.impl.v2.ActivityServiceImpl;
import com.vmware.statsplatform.persistence.ResourceChangeHandlerActivities.HandleAddRelations;
import com.vmware.statsplatform.persistence.ResourceChangeHandlerActivities.HandleInsert;
import com.vmware.statsplatform.persistence.ResourceChangeHandlerActivities.HandleUpdate;
import com.vmware.statsplatform.persistence.StartExample;
import com.vmware.statsplatform.persistence.exception.UnrecoverableException;
import com.vmware.statsplatform.persistence.his.HisResourceSyncState;
import com.vmware.statsplatform.persistence.his.SyncChangelogsActivity;
import com.vmware.statsplatform.persistence.his.SyncChangelogsActivity.SyncChangelogsParameters;
import com.vmware.statsplatform.persistence.resource.IResourceDataChangeListener;
import com.vmware.statsplatform.persistence.resource.IResourceRelationshipChangeListener;
import com.vmware.statsplatform.persistence.resource.ResourceData;
import com.vmware.vcops.platform.common.XDBDocumentID;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The layer's own activities (resource change phases, changelog sync) run through the wired
 * activityService.
 */
public class LayerActivitiesTest {

    private static ActivityServiceImpl service;

    @BeforeClass
    public static void start() {
        StartExample.start();
        service = ActivityHost.start();
    }

    /** A resource change listener that records the calls the phases make. */
    private static Object recorder(final List<String> calls) {
        // One proxy implements both listener interfaces, so the same object can be cast to either.
        // Each call is logged as the method name and its first argument, with a ResourceData shown
        // by its creation time, so inserts of resource(11) and resource(22) log as "handleInsert
        // 11" and "handleInsert 22".
        return Proxy.newProxyInstance(LayerActivitiesTest.class.getClassLoader(),
                new Class<?>[] {IResourceDataChangeListener.class, IResourceRelationshipChangeListener.class},
                (proxy, method, margs) -> {
                    // margs[0] is read unconditionally, so every listener method that gets called
                    // must take at least one argument.
                    Object first = margs[0];
                    calls.add(method.getName() + " "
                            + (first instanceof ResourceData ? ((ResourceData) first).getCreationTime() : first));
                    return null;
                });
    }

    /**
     * Registers a new definition whose start phase is the given one. Unique activity name, class
     * and entity keep runs apart, and getResults(60000) blocks until the run finishes, so the
     * caller sees a completed outcome.
     */
    private static ActivityExecutionResults run(ActivityPhase phase, ActivityExecutionArguments args) throws Exception {
        ActivityDefinition definition = new ActivityDefinition.Builder().setActivityName(unique("layer"))
                .setActivityClass(unique("Layer")).setStartPhase(phase).build();
        service.registerActivity(definition);
        return service.execute(definition, new ActivityEntity(unique("resource")), args).getResults(60000);
    }

    private static ResourceData resource(long creationTime) {
        ResourceData data = new ResourceData();
        data.setCreationTime(creationTime);
        return data;
    }

    @Test
    public void resourceInsertsOfTwoEntitiesReachTheListener() throws Exception {
        List<String> calls = Collections.synchronizedList(new ArrayList<String>());
        HandleInsert insert = new HandleInsert("insert", (IResourceDataChangeListener) recorder(calls));
        // Both runs reuse one phase object. Each run is awaited before the next starts, so the
        // listener sees 11 before 22 and the ordered list comparison holds.
        assertEquals(ActivityCompletionState.SUCCESS, run(insert, args(ARG_DATA, resource(11))).getCompletionState());
        assertEquals(ActivityCompletionState.SUCCESS, run(insert, args(ARG_DATA, resource(22))).getCompletionState());
        assertEquals(Arrays.asList("handleInsert 11", "handleInsert 22"), calls);
    }

    @Test
    public void missingResourceArgumentsFailWithoutRetry() throws Exception {
        List<String> calls = Collections.synchronizedList(new ArrayList<String>());
        Object listener = recorder(calls);
        // Update gets only ARG_DATA and add-relations gets only ARG_RESOURCE_ID. Both are expected
        // to end as ACTIVITY_FAILED_ROLLBACK_OK without making any listener call.
        ActivityExecutionResults update = run(new HandleUpdate("update", (IResourceDataChangeListener) listener),
                args(ARG_DATA, resource(1)));
        ActivityExecutionResults relations = run(new HandleAddRelations("add",
                (IResourceRelationshipChangeListener) listener), args(ARG_RESOURCE_ID, new XDBDocumentID()));
        assertEquals(ActivityCompletionState.ACTIVITY_FAILED_ROLLBACK_OK, update.getCompletionState());
        assertEquals(ActivityCompletionState.ACTIVITY_FAILED_ROLLBACK_OK, relations.getCompletionState());
        assertTrue(calls.isEmpty());
    }

    @Test
    public void changelogSyncRegisteredAtStartRunsForTwoResources() throws Exception {
        // getActivity returns the definition the service registered at startup; the test does not
        // register it.
        ActivityDefinition definition = SyncChangelogsActivity.getActivity(service);
        // nothing is left to copy: the recipe starts after its last generation
        HisResourceSyncState.Recipe recipe = new HisResourceSyncState.Recipe();
        recipe.setFromGenerationId(5);
        recipe.setToGenerationId(4);
        // Each string names the source and target shards around '>': "a>b" gives "a" from
        // substring(0, 1) and "b" from substring(2), and the second pass swaps them. The split
        // only works for one-character shard names.
        for (String shards : Arrays.asList("a>b", "b>a")) {
            ActivityExecutionResults results = service.execute(definition, new ActivityEntity(unique("SyncChangelogs")),
                    args(SYNC_CHANGELOGS_PARAMETER, new SyncChangelogsParameters(unique("r"), recipe,
                            shards.substring(0, 1), shards.substring(2)))).getResults(60000);
            assertEquals(ActivityCompletionState.SUCCESS, results.getCompletionState());
        }
    }

    @Test
    public void changelogSyncWithoutParameterFailsAtOnceAndIsRegisteredOnce() throws Exception {
        // Only an unrelated argument is passed, so SYNC_CHANGELOGS_PARAMETER is missing. The run
        // is expected to fail, and the cause's message must name that parameter.
        ActivityExecutionResults results = service.execute(SyncChangelogsActivity.getActivity(service),
                new ActivityEntity(unique("SyncChangelogs")), args("other", "value")).getResults(60000);
        assertEquals(ActivityCompletionState.ACTIVITY_FAILED_ROLLBACK_OK, results.getCompletionState());
        assertTrue(results.getExecutionException().getCause().getMessage().contains(SYNC_CHANGELOGS_PARAMETER));
        try {
            // The definition already exists from startup, so a second registration must throw a
            // RuntimeException.
            SyncChangelogsActivity.registerSyncChangelogActivity(service);
            fail("registered twice");
        } catch (RuntimeException expected) {
        }
    }

    @Test
    public void onlyUnrecoverableFailuresOrSpentRetriesAreFinal() {
        // A null listener and null contexts are enough, because only shouldRetry is called and the
        // phase never executes.
        HandleInsert insert = new HandleInsert("insert", null);
        // HandleInsert stops retrying on an UnrecoverableException, whether it is thrown directly
        // or wrapped as a cause. Any other failure is retried.
        assertFalse(insert.shouldRetry(null, 1, new UnrecoverableException("gone")));
        assertFalse(insert.shouldRetry(null, 1, new RuntimeException(new UnrecoverableException("gone"))));
        assertTrue(insert.shouldRetry(null, 1, new IllegalStateException("busy")));

        SyncChangelogsActivity sync = new SyncChangelogsActivity();
        // The sync activity retries an ordinary failure at retry count 4 but not at 5. It never
        // retries a wrapped UnrecoverableException, even at count 0.
        assertTrue(sync.shouldRetry(null, 4, new IllegalStateException("busy")));
        assertFalse(sync.shouldRetry(null, 5, new IllegalStateException("busy")));
        assertFalse(sync.shouldRetry(null, 0, new RuntimeException(new UnrecoverableException("gone"))));
    }
}
