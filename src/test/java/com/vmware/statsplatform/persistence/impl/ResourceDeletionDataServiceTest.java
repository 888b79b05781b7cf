/*
 * Exercises the resource deletion queue, keyed by shard name and resource id.
 * queueResourceForDeletion queues a whole deletion, and the test expects it to clear every purge
 * time and to replace any queued purge. queueResourceForPurgeOldData merges with an entry already
 * queued: the metric window widens, the alert time takes the larger value, and a time sent as -1
 * leaves the queued one alone. Each test uses a random shard so entries never collide, and the
 * last test checks that malformed entries are refused with false rather than an exception.
 */
package com.vmware.statsplatform.persistence.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.StartExample;
import com.vmware.vcops.platform.common.sharding.v2.IResourceDeletionDataService;
import com.vmware.vcops.platform.common.sharding.v2.ResourceDeleteInfo;

import java.util.UUID;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The deletion queue (resourceDeletionDataService over resource_deletion): whole deletions, purges
 * of old data whose windows widen, and the checks that refuse bad entries.
 */
public class ResourceDeletionDataServiceTest {

    /**
     * Fetched by bean name once in start and shared by all tests.
     */
    private static IResourceDeletionDataService service;

    @BeforeClass
    public static void start() {
        StartExample.start();
        service = SpringService.getInstance().getBean("resourceDeletionDataService", IResourceDeletionDataService.class);
    }

    /**
     * Builds a queue entry; the tests pass -1 for any time they leave unset.
     */
    private static ResourceDeleteInfo info(String shard, int id, long start, long end, long alert) {
        ResourceDeleteInfo i = new ResourceDeleteInfo();
        i.setShardName(shard);
        i.setResourceId(id);
        i.setMetricPurgeStartTime(start);
        i.setMetricPurgeEndTime(end);
        i.setAlertPurgeTime(alert);
        return i;
    }

    @Test
    public void queueFindAndDequeue() {
        String shard = "shard-" + UUID.randomUUID();
        // Purge times are sent with a whole deletion, yet the asserts below expect them stored as
        // -1.
        assertTrue(service.queueResourceForDeletion(info(shard, 1, 5, 6, 7)));
        assertTrue(service.queueResourceForDeletion(info(shard, 2, -1, -1, -1)));
        assertEquals(2, service.getResourcesQueued(shard).size());
        ResourceDeleteInfo one = service.findResourceInQueue(shard, 1);
        // a whole deletion clears every purge time
        assertEquals(-1L, one.getMetricPurgeStartTime());
        assertEquals(-1L, one.getAlertPurgeTime());
        // The service stamps the insert time itself.
        assertTrue(one.getInsertTime() > 0);
        assertTrue(service.deQueueResourceFromDeletion(shard, 1));
        assertNull(service.findResourceInQueue(shard, 1));
        // A second dequeue of the same entry reports false because nothing is left.
        assertFalse(service.deQueueResourceFromDeletion(shard, 1));
        assertEquals(2, service.findResourceInQueue(shard, 2).getResourceId());
    }

    @Test
    public void purgeWindowsWiden() {
        String shard = "shard-" + UUID.randomUUID();
        assertTrue(service.queueResourceForPurgeOldData(info(shard, 3, 100, 200, 50)));
        // Merged with 100..200 and alert 50, the start becomes min(100,150)=100, the end
        // max(200,300)=300, and the alert max(50,40)=50.
        assertTrue(service.queueResourceForPurgeOldData(info(shard, 3, 150, 300, 40)));
        ResourceDeleteInfo merged = service.findResourceInQueue(shard, 3);
        assertEquals(100L, merged.getMetricPurgeStartTime());
        assertEquals(300L, merged.getMetricPurgeEndTime());
        assertEquals(50L, merged.getAlertPurgeTime());
        // a whole deletion replaces a queued purge
        assertTrue(service.queueResourceForDeletion(info(shard, 3, -1, -1, -1)));
        assertEquals(-1L, service.findResourceInQueue(shard, 3).getMetricPurgeEndTime());
    }

    @Test
    public void purgeKeepsTheTimesThatALaterRequestLeavesUnset() {
        String shard = "shard-" + UUID.randomUUID();
        // an alert purge, then a metric window for the same resource
        assertTrue(service.queueResourceForPurgeOldData(info(shard, 5, -1, -1, 50)));
        // The -1 alert time here leaves the queued 50 in place, while the metric window fills in
        // from the request.
        assertTrue(service.queueResourceForPurgeOldData(info(shard, 5, 100, 200, -1)));
        ResourceDeleteInfo merged = service.findResourceInQueue(shard, 5);
        assertEquals(100L, merged.getMetricPurgeStartTime());
        assertEquals(200L, merged.getMetricPurgeEndTime());
        assertEquals(50L, merged.getAlertPurgeTime());
        // an alert purge alone keeps the queued metric window
        assertTrue(service.queueResourceForPurgeOldData(info(shard, 5, -1, -1, 60)));
        merged = service.findResourceInQueue(shard, 5);
        assertEquals(100L, merged.getMetricPurgeStartTime());
        assertEquals(200L, merged.getMetricPurgeEndTime());
        assertEquals(60L, merged.getAlertPurgeTime());
    }

    @Test
    public void badEntriesAreRefused() {
        String shard = "shard-" + UUID.randomUUID();
        // An empty shard name is refused.
        assertFalse(service.queueResourceForDeletion(info("", 4, -1, -1, -1)));
        // A window whose start of 300 lies after its end of 200 is refused.
        assertFalse(service.queueResourceForPurgeOldData(info(shard, 4, 300, 200, -1)));
        // An end of 500 without a start is refused as well.
        assertFalse(service.queueResourceForPurgeOldData(info(shard, 4, -1, 500, -1)));
        assertNull(service.findResourceInQueue(shard, 4));
        // A null shard gives null instead of throwing.
        assertNull(service.findResourceInQueue(null, 4));
    }
}
