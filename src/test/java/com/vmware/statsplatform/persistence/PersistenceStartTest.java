/*
 * Checks that StartExample.start leaves the persistence layer as the host leaves it. Every bean in
 * INIT_BEANS resolves, every region in INIT_REGIONS is in the published cache, the resource
 * caching service and global key-value store report initialised, and symptom types are stored. The
 * second test finds the purge timer task on StartExample's executor and runs a one-phase activity
 * to completion right after the start.
 */
package com.vmware.statsplatform.persistence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.vmware.statsplatform.activity.ActivityHost;
import com.vmware.statsplatform.activity.api.ActivityDefinition;
import com.vmware.statsplatform.activity.api.ActivityEntity;
import com.vmware.statsplatform.activity.api.ActivityService;
import com.vmware.statsplatform.persistence.cache.ResourceDataCachingService;
import com.vmware.statsplatform.persistence.global.JobContextKvPurgeTimer;

import org.apache.geode.cache.Cache;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.ApplicationContext;

/**
 * The start as the host does it: every bean that PersistenceService.initSpringBeans fetches is
 * there, and what it initialises (cache regions, loaded caches, seeded symptom types) is done; the
 * host's part schedules the job context purge and runs activities.
 */
public class PersistenceStartTest {

    /**
     * Bean names looked up in the Spring context; getBean throws for any missing name, so renaming
     * a bean in the wiring fails this test.
     */
    private static final String[] INIT_BEANS = { "kvstoreNotificationHandler", "globalPersistence", "kvstore",
            "resourceDataCachingImpl", "userSessionDataService", "resourceShardNameCache",
            "globalResourceDataService", "describeDataService", "localizationDataService", "symptomTypeDataService",
            "persistenceStatsReporter", "remoteExecutor", "metricKeyDataService", "clusterUIDGenerator",
            "propertyStringMapping" };

    /**
     * Regions that must exist in the cache returned by getGemfireCache.
     */
    private static final String[] INIT_REGIONS = { "INTID_TO_RESOURCE_REGION", "RESOURCE_TO_SHARD_REGION",
            "ADAPTER_KIND_MAP", "LOCALIZATION_MAP", "REMOTE_EXECUTOR_DESIGNATED_NODE", "ATTR_TO_METRIC_Main" };

    @BeforeClass
    public static void startPersistence() {
        StartExample.start();
    }

    @Test
    public void beansFetchedByInitAreThereAndInitialised() {
        ApplicationContext ctx = SpringService.getInstance().getSpringContext();
        for (String name : INIT_BEANS) {
            assertNotNull("bean " + name, ctx.getBean(name));
        }
        Cache cache = PersistenceService.getGemfireCache();
        assertNotNull("cache published by init", cache);
        for (String region : INIT_REGIONS) {
            assertNotNull("region " + region, cache.getRegion(region));
        }
        assertTrue(ctx.getBean("resourceDataCachingImpl", ResourceDataCachingService.class).isInitialized());
        assertTrue(PersistenceService.isGlobalKvInitialized());
        // seeded by symptomTypeDataService.init()
        assertFalse(PersistenceService.getGlobalPersistence().getAllKeys("symptomType").isEmpty());
    }

    @Test
    public void thePurgeTimerIsScheduledAndAnActivityRunsRightAfterTheStart() throws Exception {
        // The task is looked up under the simple class name of JobContextKvPurgeTimer on the
        // executor that StartExample handed to the timer.
        assertNotNull(StartExample.TASK_EXECUTOR.getTask(JobContextKvPurgeTimer.class.getSimpleName()));
        ActivityDefinition definition = new ActivityDefinition.Builder().setActivityName(ActivityHost.unique("start"))
                .setActivityClass(ActivityHost.unique("Start")).setStartPhase(ActivityHost.phase("only", c -> {
                    c.saveResults("done");
                    return null;
                })).build();
        // The single phase saves "done", and the test waits up to 60000 ms for it.
        ActivityService activities = ActivityHost.start();
        activities.registerActivity(definition);
        assertEquals("done", activities.execute(definition, new ActivityEntity(ActivityHost.unique("e")), null)
                .getResults(60000).getActivityResults());
    }
}
