/*
 * Mirrors resource ids, names and kind keys from a Geode region, keyed by ResourceKey with an
 * Integer id as value, into a SQL name table through AlarmDBNameSqlDataService. Data reaches the
 * table by two paths: afterCreate hands a single insert-or-update to the injected executor, and a
 * PeriodicSync task, scheduled by initSyncTask on the injected scheduler, rebuilds the whole table
 * from the caching service. Both paths build the same row, with null name or kind parts replaced
 * by "" and the kind key formed as "adapterKind:resourceKind". The setters for the data service,
 * executor, scheduler and delays must run before initSyncTask and before the first region event.
 */
package com.vmware.statsplatform.persistence.cache;

import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.impl.AlarmDBNameSqlDataService;
import com.vmware.statsplatform.persistence.resource.IResourceDataCachingService;
import com.vmware.statsplatform.persistence.resource.ResourceKey;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.geode.cache.CacheListener;
import org.apache.geode.cache.EntryEvent;
import org.apache.geode.cache.RegionEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registered on the region as a listener; only afterCreate and the scheduled task write to the
 * table, and every other callback leaves it untouched.
 */
public class ResourceNameCacheListener implements
        CacheListener<ResourceKey, Integer> {
    private static Logger logger = LoggerFactory.getLogger(ResourceNameCacheListener.class);

    /**
     * Read when each event or sync run fires, not copied at setup, so it must be set before
     * initSyncTask or the first afterCreate.
     */
    AlarmDBNameSqlDataService alarmDbNameDataService;

    /**
     * Row passed to batchResetResources; for adapter kind "VMWARE" and resource kind "HostSystem",
     * rsKindKey is "VMWARE:HostSystem", and a null adapter kind gives ":HostSystem".
     */
    public static class ResourceIdName {
        public Integer rsId;
        public String rsName;
        public String rsKindKey;

        public ResourceIdName(Integer rsId, String rsName, String rsKindKey) {
            this.rsId = rsId;
            this.rsName = rsName;
            this.rsKindKey = rsKindKey;
        }
    }
    /**
     * Periodically copies all resource ids, names and kind keys from the caching
     * service into the resource_id_name table, replacing its contents.
     */
    private class PeriodicSync implements Runnable {
        @Override
        public void run() {
            logger.info("run resource name id sync task");
            // The cast requires the service to be a ResourceDataCachingService; an exception
            // escaping run cancels all later runs of a fixed-rate task.
            ResourceDataCachingService cacheService =
                    (ResourceDataCachingService) getResourceCache();
            ResourceCache cache = cacheService.getResourceCache();
            Collection<CachedResourceData> allCachedResourceData =
                    cache.getAllCachedResourceData(false);
            List<ResourceIdName> resources = new ArrayList<>(allCachedResourceData.size());
            for (CachedResourceData oneResource : allCachedResourceData) {
                Integer id = oneResource.getIntId();

                ResourceKey resourceKey = oneResource.getResourceKey();
                // Null parts become "" here just as in afterCreate, so both paths write the same
                // values for the same key.
                String name = resourceKey.getResourceName() == null ? ""
                        : resourceKey.getResourceName();
                String adapterKind = resourceKey.getAdapterKind() == null ? ""
                        : resourceKey.getAdapterKind();
                String resourceKind = resourceKey.getResourceKind() == null ? ""
                        : resourceKey.getResourceKind();
                resources.add(new ResourceIdName(id, name, adapterKind + ":" + resourceKind));
            }
            logger.info("reset table resource_id_name with resource count:" + resources.size());
            alarmDbNameDataService.batchResetResources(resources);
        }
    }

    // initial and period: minutes
    long syncTaskInitialDelay;
    /**
     * Both values are read once, in initSyncTask, so changing them later does not alter a schedule
     * already running; scheduleAtFixedRate rejects a period of zero or less with
     * IllegalArgumentException.
     */
    long syncTaskPeriod;

    // initialDelay in Minutes
    public void setSyncTaskInitialDelay(long syncTaskInitialDelay) {
        this.syncTaskInitialDelay = syncTaskInitialDelay;
    }

    // period in minutes
    public void setSyncTaskPeriod(long syncTaskPeriod) {
        this.syncTaskPeriod = syncTaskPeriod;
    }

    public void setAlarmDbNameDataService(AlarmDBNameSqlDataService alarmDbNameDataService) {
        this.alarmDbNameDataService = alarmDbNameDataService;
    }

    /**
     * Requires scheduler to be set; each call schedules one more independent PeriodicSync task.
     */
    public void initSyncTask() {
        logger.info("schedule periodic sync, initial delay:" + syncTaskInitialDelay
                + ", period:" + syncTaskPeriod);

        PeriodicSync task = new PeriodicSync();
        // With delay 5 and period 60, the first sync starts 5 minutes after this call and then
        // every 60 minutes; a run that overruns its period delays the next one rather than
        // overlapping it.
        scheduler.scheduleAtFixedRate(task, syncTaskInitialDelay, syncTaskPeriod, TimeUnit.MINUTES);
    }

    /**
     * executor carries afterCreate writes; scheduler carries the periodic sync.
     */
    ExecutorService executor;
    ScheduledExecutorService scheduler;

    public void setExecutor(ExecutorService executor) {
        this.executor = executor;
    }

    public void setScheduler(ScheduledExecutorService scheduler) {
        this.scheduler = scheduler;
    }

    IResourceDataCachingService resourceCache;

    public void setResourceCache(IResourceDataCachingService resourceCache) {
        this.resourceCache = resourceCache;
    }

    /**
     * Falls back to the LOCAL_CACHING bean when none was injected; the check is repeated inside
     * the lock so a caller that waited does not look the bean up again.
     */
    private IResourceDataCachingService getResourceCache() {
        if (resourceCache == null) {
            synchronized (this) {
                if (resourceCache == null) {
                    resourceCache = (ResourceDataCachingService) SpringService.getInstance()
                            .getBean(SpringService.Beans.DataService.LOCAL_CACHING);
                }
            }
        }

        return resourceCache;
    }


    /**
     * Builds the row on the event thread, then leaves the SQL write to the executor so the
     * callback does not wait for the database.
     */
    public void afterCreate(EntryEvent<ResourceKey, Integer> event) {
        if (logger.isDebugEnabled()) {
            logger.debug("create called inside ResourceNameCacheListener");
        }
        ResourceKey resourceKey = event.getKey();
        String adapterKind = resourceKey.getAdapterKind() == null ? ""
                : resourceKey.getAdapterKind();
        String resourceKind = resourceKey.getResourceKind() == null ? ""
                : resourceKey.getResourceKind();

        final Integer resourceId = event.getNewValue();
        final String resourceName = resourceKey.getResourceName() == null ? ""
                : resourceKey.getResourceName();
        final String resKindKey = adapterKind + ":" + resourceKind;

        // Captured into a final local so the submitted task uses the service set at event time.
        final AlarmDBNameSqlDataService dataService = alarmDbNameDataService;

        executor.submit(new Runnable() {
            @Override
            public void run() {
                // The Future from submit is discarded, so without this catch a failed write would
                // never be logged.
                try {
                    dataService.insertOrUpdateResourceName(resourceId, resourceName, resKindKey);
                } catch (RuntimeException e) {
                    logger.error("failed to insert or update resource name for resource id:"
                            + resourceId, e);
                }
            }
        });
    }

    /**
     * Destroyed entries leave their rows in the table.
     */
    public void afterDestroy(EntryEvent<ResourceKey, Integer> event) {
        //don't care about the deletes from region
    }

    public void afterInvalidate(EntryEvent<ResourceKey, Integer> event) {
        // Ignore

    }

    @Override
    public void afterRegionClear(RegionEvent<ResourceKey, Integer> event) {

    }

    @Override
    public void afterRegionCreate(RegionEvent<ResourceKey, Integer> event) {
        // The guard avoids calling region size when debug logging is off.
        if (logger.isDebugEnabled()) {
            logger.debug("afterRegionCreate called, region size = " + event.getRegion().size());
        }

    }

    @Override
    public void afterRegionDestroy(RegionEvent<ResourceKey, Integer> event) {

    }

    @Override
    public void afterRegionInvalidate(RegionEvent<ResourceKey, Integer> event) {

    }

    @Override
    public void afterRegionLive(RegionEvent<ResourceKey, Integer> event) {

    }

    /**
     * Updates to an existing key are not written here.
     */
    @Override
    public void afterUpdate(EntryEvent<ResourceKey, Integer> event) {
        // Ignore
    }

    @Override
    public void close() {

    }
    

}
