/*
 * Runs on a distributed timer and purges stale remediation job contexts from the global key-value
 * store. Each run reads the action retention days setting and queries the remediation namespace
 * for keys with the REMEDIATION- prefix. For each JobContext, the first entry in STARTING or
 * STARTED state decides the outcome: if that entry's date is older than the retention window, the
 * whole context is marked for deletion. The marked contexts are audit-logged and then removed in
 * one batch call, after jobState is registered as a metadata field of the namespace.
 */
package com.vmware.statsplatform.persistence.global;

import com.integrien.alive.common.util.AuditLogUtil;
import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.remediation.JobContext;
import com.vmware.statsplatform.persistence.remediation.JobContextEntry;
import com.vmware.statsplatform.persistence.remediation.RemediationState;
import com.vmware.vcops.platform.api.globalsettings.GlobalSettingsHelper;
import com.vmware.vcops.platform.distributedtask.DistributedTimer;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * JobContextKvPurgeTimer is a timer based async KV Store Purge
 * invoked every 24 hours to see if there are any JobContext's whose remediation action
 * is older than the "action retention days" setting. If those found have an entry state
 * which is starting or started, they will be removed.
 *
 */
public class JobContextKvPurgeTimer extends DistributedTimer {
    private static final long serialVersionUID = 8553957586560199288L;
    private static final Logger logger = Logger.getLogger(JobContextKvPurgeTimer.class);
    private static final String TIMER_NAME = JobContextKvPurgeTimer.class.getSimpleName();
    // Repeat every 24 hours
    private static final long PERIOD = 24 * 60 * 60 * 1000L;
    // Run it 45 minutes after the platform is up and running
    private static final long DELAY = 45 * 60 * 1000L;
    /**
     * doRun creates this namespace on every run before querying it and deleting from it.
     */
    public static final String REMEDIATION_NAMESPACE = "RemediationActions";


    public JobContextKvPurgeTimer() {
        super(TIMER_NAME, DELAY, PERIOD);
    }

    @Override
    protected void doRun() {
        IGlobalPersistence globalPersistence = getGlobalPersistenceBean();
        globalPersistence.createNamespace(REMEDIATION_NAMESPACE);
        long purgeIntervalDays = GlobalSettingsHelper.getActionRetentionDays();
        // Converts days to milliseconds, e.g. 7 days gives 7 * 86,400,000 = 604,800,000 ms.
        long purgeInterval = purgeIntervalDays * 24 * 60 * 60 * 1000L;
        long currentTime = System.currentTimeMillis();
        // Values that are not JobContext instances are returned here but ignored by the loop
        // below.
        Map<String, IGlobalSerializable> foundJobContext = globalPersistence.queryStartsWith(REMEDIATION_NAMESPACE,
                null, "REMEDIATION-");
        Set<IGlobalSerializable> deleteValues = new HashSet<IGlobalSerializable>();

        for (IGlobalSerializable jobInfo : foundJobContext.values()) {
            if (jobInfo instanceof JobContext) {
                JobContext jobContext = (JobContext) jobInfo;

                if (jobContext.getJobContextEntryList() != null) {
                    for (JobContextEntry entry : jobContext.getJobContextEntryList()) {
                        // Only the first STARTING or STARTED entry is examined, because the break
                        // below ends the scan whether or not that entry was old enough.
                        if (entry.getEntryState() == RemediationState.STARTING || entry.getEntryState() == RemediationState.STARTED) {
                            Date startDate = entry.getEntryDate();
                            // With now = 1,000,000,000 ms and a 604,800,000 ms window, the cutoff
                            // is 395,200,000, so an entry dated 300,000,000 qualifies. An entry
                            // with no date is never purged.
                            if (startDate != null && currentTime - purgeInterval > startDate.getTime()) {
                                if (logger.isDebugEnabled()) {
                                    logger.debug("Found an action older than " + purgeInterval + "ms.  Start time: " + startDate.toString());
                                }
                                deleteValues.add(jobContext);
                            }
                            break;
                        }
                    }
                }
            }
        }

        // Nothing is audited or written when no context qualifies.
        if (!deleteValues.isEmpty()) {
            if (logger.isDebugEnabled()) {
                logger.debug("Deleting " + deleteValues.size() + " JobContexts.");
            }
            String purgingAuditMsg = "Purging: [" + deleteValues.size() + "] JobContext(s) that are older than the current " +
                    "retention setting of: [" + purgeIntervalDays + "] days";
            AuditLogUtil auditLogUtil = new AuditLogUtil();
            auditLogUtil.log("system", "system", "n/a",
                    "n/a", "Purge", null, purgingAuditMsg);

            // An empty put map makes the batch call delete-only.
            Map<IGlobalSerializable, Map<String, String>> emptyPut = new HashMap<>();
            Set<String> metadata = new HashSet<>();
            metadata.add("jobState");
            // Registers jobState as a metadata field of the namespace before the batch delete.
            globalPersistence.addMetadata(REMEDIATION_NAMESPACE, metadata);
            globalPersistence.batchPutDelete(REMEDIATION_NAMESPACE, emptyPut, deleteValues, false);
        }
    }

    /**
     * Looks up the globalPersistence Spring bean on each call instead of caching it.
     */
    private IGlobalPersistence getGlobalPersistenceBean() {
        return SpringService.getInstance().getBean("globalPersistence", IGlobalPersistence.class);
    }
}
