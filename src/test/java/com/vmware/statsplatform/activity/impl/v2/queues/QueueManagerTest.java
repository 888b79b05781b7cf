/*
 * Tests the lock manager inside the queue manager of the running activity service, reached by
 * reflection on its private queueManager field. Each test adds its own uniquely named queue
 * through the regions manager and deletes it in finally, so the service and the other tests never
 * see it. Locks are taken per queue for a given activity id.
 */
package com.vmware.statsplatform.activity.impl.v2.queues;

import static com.vmware.statsplatform.activity.ActivityHost.unique;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.vmware.statsplatform.activity.ActivityHost;
import com.vmware.statsplatform.activity.impl.v2.ActivityServiceImpl;
import com.vmware.statsplatform.activity.persistence.v2.QueueId;
import com.vmware.statsplatform.persistence.StartExample;

import java.lang.reflect.Field;
import java.util.UUID;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Queue locks of the queue manager that the wired activityService runs.
 */
public class QueueManagerTest {

    private static QueueManager queues;

    @BeforeClass
    public static void start() throws Exception {
        StartExample.start();
        ActivityServiceImpl service = ActivityHost.start();
        // The field is private, so it needs setAccessible before it can be read; renaming
        // queueManager makes this throw NoSuchFieldException.
        Field field = ActivityServiceImpl.class.getDeclaredField("queueManager");
        field.setAccessible(true);
        queues = (QueueManager) field.get(service);
    }

    @Test
    public void aQueueIsLockedForOneActivityAtATime() throws Exception {
        LockManager locks = queues.getLockManager();
        QueueId queueId = new QueueId(unique("LockTest"), unique("e"));
        UUID first = UUID.randomUUID();
        UUID second = UUID.randomUUID();
        // a queue this member does not hold is not locked here
        assertFalse(locks.lock(queueId, first));

        // Adding the queue is what lets this member lock it.
        queues.getRegionsManager().addQueue(queueId);
        try {
            // first takes the lock. second can neither lock nor unlock it while first holds it,
            // and after first unlocks, second can take it.
            assertTrue(locks.lock(queueId, first));
            assertFalse(locks.lock(queueId, second));
            assertFalse(locks.unlock(queueId, second));
            assertTrue(locks.isLocked(queueId, first));
            assertTrue(locks.unlock(queueId, first));
            assertFalse(locks.isLocked(queueId));
            assertTrue(locks.lock(queueId, second));
            assertTrue(locks.unlock(queueId, second));
        } finally {
            queues.getRegionsManager().deleteQueue(queueId);
        }
    }

    @Test
    public void staleLocksAreTakenOver() throws Exception {
        LockManager locks = queues.getLockManager();
        RegionsManager regions = queues.getRegionsManager();
        QueueId queueId = new QueueId(unique("StaleLock"), unique("e"));
        UUID activity = UUID.randomUUID();
        regions.addQueue(queueId);
        try {
            // held by a member that is not up
            regions.getQueuesRegion().put(queueId,
                    QueueLock.createLockedLock(queueId, unique("gone"), 1L, UUID.randomUUID()));
            // The stored lock names a node id that is not a running member and version 1, yet a
            // lock for a new activity id must still succeed.
            assertTrue(locks.lock(queueId, activity));
            // held by an earlier run of this member
            regions.getQueuesRegion().put(queueId, QueueLock.createLockedLock(queueId, regions.getNodeId(),
                    LockManager.LOCK_VERSION - 1, UUID.randomUUID()));
            // The lock carries this member's own node id but version LOCK_VERSION - 1, one below
            // the current one, and it is also taken over. The same activity can then unlock it.
            assertTrue(locks.lock(queueId, activity));
            assertTrue(locks.unlock(queueId, activity));
        } finally {
            regions.deleteQueue(queueId);
        }
    }
}
