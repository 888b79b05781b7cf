package com.vmware.statsplatform.persistence;

import com.vmware.statsplatform.activity.impl.v2.ActivityServiceImpl;
import com.vmware.statsplatform.persistence.symptom.ISymptomTypeDataService;
import com.vmware.statsplatform.persistence.util.AuthorizationUtils;
import com.vmware.vcops.auth.core.ActionAuthorization;
import com.vmware.vcops.auth.core.ObjectAuthorization;
import com.vmware.vcops.auth.core.UserAuthentication;
import com.vmware.vcops.federation.LDUFederation;
import com.vmware.vcops.federation.LDUService;
import com.vmware.vcops.platform.common.PlatformEnvironment;
import com.vmware.vcops.platform.distributedtask.DistributedTaskExecutor;
import com.vmware.vcops.platform.gemfire.GemfireFunctionHandler;

import org.apache.geode.cache.Cache;
import org.apache.geode.cache.CacheFactory;

/**
 * Does what the host server does to load the persistence layer: an embedded Geode cache, the host
 * services (LDU service, federation, function handler) and PersistenceService.init with the
 * project's Spring files from ALIVE_BASE/user/conf/persistence, then the job context purge timer
 * on the host's task executor and initialize(cache) and start() of the activity service.
 * PostgreSQL and Cassandra must be up (scripts/servers.sh start) and the system property
 * ALIVE_BASE set.
 */
public final class StartExample {

    private static Cache cache;

    /** The host's executor of distributed tasks; it outlives a stop, as the host does. */
    public static final DistributedTaskExecutor TASK_EXECUTOR = new DistributedTaskExecutor();

    private StartExample() {
    }

    /**
     * Starts the persistence layer once per JVM; later calls return at once.
     */
    public static synchronized void start() {
        if (cache != null) {
            return;
        }
        // The member is named after this process's instance id, as the slices of the caches are.
        Cache newCache = new CacheFactory().set("mcast-port", "0").set("locators", "")
                .set("name", PlatformEnvironment.getProcessInstanceId()).set("log-level", "warn").create();
        GemfireFunctionHandler functionHandler = new GemfireFunctionHandler();
        LDUService lduService = new LDUService();
        LDUFederation federation = new LDUFederation(lduService, functionHandler);
        String[] springFiles = {
                ConfigUtil.getDefaultSpringConfigFileV2(),
                ConfigUtil.getSQLSpringConfigFile(),
                ConfigUtil.getKVCassandraConfigFile(),
                ConfigUtil.getMainDBSQLSpringConfigFile() };
        try {
            PersistenceService.init(springFiles, newCache, lduService, federation, functionHandler);
            // The host hands its authorization services to the layer.
            AuthorizationUtils auth = AuthorizationUtils.getSpringInstance();
            auth.setActionAuthorization(new ActionAuthorization());
            auth.setObjectAuthorization(new ObjectAuthorization());
            auth.setUserAuthentication(new UserAuthentication());
            // It starts the job context purge timer on its task executor, and the activity service.
            PersistenceService.startJobContextKvPurgeTimer(TASK_EXECUTOR);
            ActivityServiceImpl activities = SpringService.getInstance().getBean("activityService",
                    ActivityServiceImpl.class);
            activities.initialize(newCache);
            activities.start();
        } catch (RuntimeException | Error e) {
            // A part-made start is taken down again, so its threads do not outlive it.
            PersistenceService.stopServices();
            newCache.close();
            throw e;
        }
        cache = newCache;
    }

    /**
     * Stops the activity service, then the persistence services, and closes the cache; start() may
     * then run again.
     */
    public static synchronized void stop() {
        if (cache == null) {
            return;
        }
        SpringService.getInstance().getBean("activityService", ActivityServiceImpl.class).stop();
        PersistenceService.stopServices();
        cache.close();
        cache = null;
    }

    public static void main(String[] args) {
        int status = 1;
        try {
            start();
            // The start seeds the symptom types; the symptom type service reads them back.
            int symptomTypes = SpringService.getBean(SpringService.Beans.DataService.SYMPTOM_TYPE,
                    ISymptomTypeDataService.class).getAll().size();
            System.out.println("Symptom types stored: " + symptomTypes);
            System.out.println("Persistence service is initialised");
            stop();
            status = 0;
        } catch (RuntimeException | Error e) {
            e.printStackTrace();
        }
        // Driver and pool threads of the libraries are not all daemons.
        System.exit(status);
    }
}
