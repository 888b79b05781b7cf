/*
 * Runs the activity service that StartExample wires and starts through its public calls:
 * registering definitions, executing them per entity, and reading results through futures. It also
 * covers what happens when phases fail, when a failed phase is retried, and when two activities of
 * different priority share one queue. All tests share one static service obtained once in start().
 * Every definition and entity name goes through unique(), so tests that run against the same
 * service and stores do not see each other's rows.
 */
package com.vmware.statsplatform.activity.impl.v2;

import static com.vmware.statsplatform.activity.ActivityHost.args;
import static com.vmware.statsplatform.activity.ActivityHost.phase;
import static com.vmware.statsplatform.activity.ActivityHost.unique;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.vmware.statsplatform.activity.ActivityHost;
import com.vmware.statsplatform.activity.api.ActivityCompletionState;
import com.vmware.statsplatform.activity.api.ActivityDefinition;
import com.vmware.statsplatform.activity.api.ActivityEntity;
import com.vmware.statsplatform.activity.api.ActivityExecutionFuture;
import com.vmware.statsplatform.activity.api.ActivityExecutionResults;
import com.vmware.statsplatform.activity.api.ActivityNotFoundException;
import com.vmware.statsplatform.activity.api.ActivityPhase;
import com.vmware.statsplatform.activity.api.DuplicateActivityException;
import com.vmware.statsplatform.activity.persistence.v2.ActivityDataService;
import com.vmware.statsplatform.activity.persistence.v2.CompletedActivityDataService;
import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.StartExample;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.BeforeClass;
import org.junit.Test;

public class ActivityServiceImplTest {

    /**
     * Shared by every test, and set once in start() before any test runs.
     */
    private static ActivityServiceImpl service;

    @BeforeClass
    public static void start() {
        // Brings up the persistence layer and the activity service. This must happen before
        // ActivityHost.start supplies the service the tests use.
        StartExample.start();
        service = ActivityHost.start();
    }

    /**
     * Builds a definition with a unique name and class, whose first phase is start and whose other
     * phases are added in the given order, then registers it and returns it. Registering another
     * definition under the same name throws DuplicateActivityException, as the second test shows.
     */
    private static ActivityDefinition register(ActivityPhase start, ActivityPhase... more) throws Exception {
        ActivityDefinition.Builder builder = new ActivityDefinition.Builder().setActivityName(unique("activity"))
                .setActivityClass(unique("Class")).setStartPhase(start);
        for (ActivityPhase p : more) {
            builder.addPhase(p);
        }
        ActivityDefinition definition = builder.build();
        service.registerActivity(definition);
        return definition;
    }

    private static ActivityExecutionResults await(ActivityExecutionFuture future) throws Exception {
        // Blocks for at most 60000 ms, one minute, until the activity ends; every test reads its
        // results through this call.
        return future.getResults(60000);
    }

    @Test
    public void activitiesForTwoEntitiesRunThroughTheirPhases() throws Exception {
        // Phase double stores n*2 under "doubled" and returns "describe" as the name of the next
        // phase. Phase describe reads that value back, saves "<entityId>=<doubled>" as the results
        // and returns null to end the activity. With n=4 the results are e1=8; with n=21 they are
        // e2=42.
        ActivityDefinition definition = register(
                phase("double", c -> {
                    c.saveData("doubled", (Integer) c.getArguments().get("n") * 2);
                    return "describe";
                }),
                phase("describe", c -> {
                    c.saveResults(c.getEntity().getEntityId() + "=" + c.getData("doubled"));
                    return null;
                }));
        ActivityEntity e1 = new ActivityEntity(unique("e1"));
        ActivityEntity e2 = new ActivityEntity(unique("e2"));
        // The first execution is submitted by activity name and the second by definition object,
        // so both overloads of execute are covered.
        ActivityExecutionFuture f1 = service.execute(definition.getActivityName(), e1, args("n", 4));
        ActivityExecutionFuture f2 = service.execute(definition, e2, args("n", 21));

        ActivityExecutionResults r1 = await(f1);
        ActivityExecutionResults r2 = await(f2);
        assertEquals(ActivityCompletionState.SUCCESS, r1.getCompletionState());
        assertEquals(e1.getEntityId() + "=8", r1.getActivityResults());
        assertEquals(e2.getEntityId() + "=42", r2.getActivityResults());
        // The results carry the entity they ran for, which must equal the one submitted.
        assertEquals(e2, r2.getEntity());

        // the completed activity leaves the active store; a future made from its id finds the results
        UUID id = UUID.fromString(f1.getExecutionId());
        ActivityDataService active = SpringService.getInstance().getBean("activityDataService", ActivityDataService.class);
        // The move from the active store to the completed store may finish after the results are
        // already readable. The test therefore polls every 50 ms for up to 5 s rather than
        // asserting at once.
        long deadline = System.currentTimeMillis() + 5000;
        while (active.get(id) != null && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        assertNull(active.get(id));
        assertTrue(SpringService.getInstance().getBean("completedActivityDataService",
                CompletedActivityDataService.class).exists(id));
        // A future rebuilt from only the execution id, after completion, is already complete, and
        // checkResults returns the saved results from the completed store.
        ActivityExecutionFuture again = service.getActivityFuture(f1.getExecutionId());
        assertTrue(again.isComplete());
        assertEquals(e1.getEntityId() + "=8", again.checkResults().getActivityResults());
    }

    @Test
    public void duplicateDefinitionUnknownActivityAndLateExecutorAreRefused() throws Exception {
        // The second definition reuses the first one's name with a different class and phase. Its
        // registration must throw, and findActivity must still return the very object that was
        // first registered.
        ActivityDefinition first = register(phase("only", c -> null));
        ActivityDefinition second = new ActivityDefinition.Builder().setActivityName(first.getActivityName())
                .setActivityClass("Other").setStartPhase(phase("other", c -> null)).build();
        try {
            service.registerActivity(second);
            fail("duplicate name registered");
        } catch (DuplicateActivityException expected) {
        }
        assertSame(first, service.findActivity(first.getActivityName()));

        try {
            // Arguments may be null; the unknown name alone makes execute throw
            // ActivityNotFoundException.
            service.execute(unique("unknown"), new ActivityEntity("e"), null);
            fail("unknown activity submitted");
        } catch (ActivityNotFoundException expected) {
        }
        try {
            // A random execution id that was never submitted is refused with the same exception as
            // an unknown activity name.
            service.getActivityFuture(UUID.randomUUID().toString());
            fail("future of an unknown execution");
        } catch (ActivityNotFoundException expected) {
        }
        // The service was already started in start(), so adding an executor now must throw some
        // RuntimeException.
        try {
            service.createCustomActivityExecutor(unique("late"), 1, Collections.singleton("X"));
            fail("executor added after start");
        } catch (RuntimeException expected) {
        }
    }

    @Test
    public void failuresEndInRollbackOrAbnormalTermination() throws Exception {
        // Shared as the start phase of the two definitions below that have rollback phases; it
        // always throws.
        ActivityPhase boom = phase("boom", c -> {
            throw new IllegalStateException("boom");
        });
        ActivityDefinition rolledBack = new ActivityDefinition.Builder().setActivityName(unique("rb"))
                .setActivityClass(unique("Rb")).setStartPhase(boom)
                .setRollbackPhase(phase("undo", c -> {
                    c.saveResults("undone");
                    return null;
                })).build();
        ActivityDefinition rollbackFails = new ActivityDefinition.Builder().setActivityName(unique("rbf"))
                .setActivityClass(unique("Rbf")).setStartPhase(boom)
                .setRollbackPhase(phase("undo", c -> {
                    throw new IllegalStateException("undo failed");
                })).build();
        service.registerActivity(rolledBack);
        service.registerActivity(rollbackFails);
        // The start phase names "nowhere" as the next phase, and the definition has no phase of
        // that name.
        ActivityDefinition lost = register(phase("start", c -> "nowhere"));

        ActivityEntity entity = new ActivityEntity(unique("e"));
        // The three activities run on the same entity and are awaited one after another, so each
        // runs alone.
        ActivityExecutionResults r1 = await(service.execute(rolledBack, entity, null));
        ActivityExecutionResults r2 = await(service.execute(rollbackFails, entity, null));
        ActivityExecutionResults r3 = await(service.execute(lost, entity, null));

        // The start phase failed and the rollback phase succeeded, so the state is
        // ACTIVITY_FAILED_ROLLBACK_OK and the results are those saved by undo. The phase's
        // exception arrives wrapped, and getCause gives the IllegalStateException thrown by boom.
        assertEquals(ActivityCompletionState.ACTIVITY_FAILED_ROLLBACK_OK, r1.getCompletionState());
        assertEquals("undone", r1.getActivityResults());
        assertEquals("boom", r1.getExecutionException().getCause().getMessage());
        assertEquals(ActivityCompletionState.ACTIVITY_FAILED_ROLLBACK_FAILED, r2.getCompletionState());
        assertEquals("undo failed", r2.getRollbackException().getCause().getMessage());
        // A missing next phase ends the activity abnormally and still records an execution
        // exception.
        assertEquals(ActivityCompletionState.ACTIVITY_TERMINATED_ABNORMALLY, r3.getCompletionState());
        assertNotNull(r3.getExecutionException());
    }

    @Test
    public void failedPhaseIsDelayedAndRetried() throws Exception {
        final AtomicInteger runs = new AtomicInteger();
        // The first run throws and the second returns null, so success takes exactly two runs. The
        // completion-time check below expects at least 1000 ms between submission and completion,
        // which the test ties to the 1 passed to phase here.
        ActivityDefinition definition = register(phase("flaky", 1, c -> {
            if (runs.incrementAndGet() == 1) {
                throw new IllegalStateException("not yet");
            }
            return null;
        }));
        long submitted = System.currentTimeMillis();
        ActivityExecutionResults results = await(service.execute(definition, new ActivityEntity(unique("e")), null));
        assertEquals(ActivityCompletionState.SUCCESS, results.getCompletionState());
        assertEquals(2, runs.get());
        assertTrue(results.getCompletionTime() - submitted >= 1000);
    }

    @Test
    public void oneQueueRunsOneActivityAtATimeHighestPriorityFirst() throws Exception {
        // Synchronised because phases append from the executor threads while the test thread reads
        // the list at the end.
        final List<String> log = Collections.synchronizedList(new ArrayList<String>());
        ActivityDefinition definition = register(phase("log", c -> {
            String name = (String) c.getArguments().get("name");
            log.add("start " + name);
            // Each run sleeps 300 ms between its start and end entries, so two runs that
            // overlapped would interleave their entries in the log.
            Thread.sleep(300);
            log.add("end " + name);
            return null;
        }));
        ActivityEntity entity = new ActivityEntity(unique("e"));
        ActivityExecutionFuture low;
        ActivityExecutionFuture high;
        // While paused, the executors cannot take low before high is queued. The resume call sits
        // in finally, so a failing submit cannot leave the executors paused for the other tests.
        service.pauseExecutorsForTest();
        try {
            // Both executions use the same definition and entity, so they land in one queue, with
            // priorities 10 and 200.
            low = service.execute(definition.getActivityName(), entity, args("name", "low"), 10);
            high = service.execute(definition.getActivityName(), entity, args("name", "high"), 200);
            // both are loaded into the queue before the executors take the first
            Thread.sleep(2000);
        } finally {
            service.resumeExecutorsForTest();
        }
        await(low);
        await(high);
        // 200 runs before 10, and the second run starts only after the first has ended, so the
        // queue never runs two at once.
        assertEquals(Arrays.asList("start high", "end high", "start low", "end low"), log);
    }
}
