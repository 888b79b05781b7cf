package com.vmware.statsplatform.persistence.his;

import com.vmware.statsplatform.activity.api.ActivityDefinition;
import com.vmware.statsplatform.activity.api.ActivityExecutionArguments;
import com.vmware.statsplatform.activity.api.ActivityExecutionContext;
import com.vmware.statsplatform.activity.api.ActivityNotFoundException;
import com.vmware.statsplatform.activity.api.ActivityPhase;
import com.vmware.statsplatform.activity.api.ActivityService;
import com.vmware.statsplatform.activity.api.DuplicateActivityException;
import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.exception.UnrecoverableException;

import java.io.Serializable;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Encapsulates activity to sync changelogs between shards.
 *
 */
public final class SyncChangelogsActivity implements ActivityPhase {
    /**
     * The same name is used to register the activity and to find it again, so both sides stay in
     * step.
     */
    private static final Logger logger = LoggerFactory.getLogger(SyncChangelogsActivity.class);
    public static final String SYNC_CHANGELOGS_ACTIVITY_NAME = "syncChangelogsActivity";
    // The parameter name in activity context
    public static final String SYNC_CHANGELOGS_PARAMETER = "SyncChangelogsParameter";
    // Max retry count
    private static final int maxRetryCount = 5;

    /**
     * Activity parameters for sync changelog activity.
     *
     * @param resourceId the resource id.
     * @param syncRecipe the sync recipe.
     */
    public static final class SyncChangelogsParameters implements Serializable {
        /**
         * Fixed so that parameter objects carried in activity arguments can still be deserialized
         * after compatible field changes.
         */
        private static final long serialVersionUID = 8991164949829909777L;

        /**
         * Public, mutable and unchecked; execute passes these four values to syncChangelogs
         * exactly as they are.
         */
        public String resourceId;
        public HisResourceSyncState.Recipe syncRecipe;
        public String sourceShardName;
        public String destShardName;

        public SyncChangelogsParameters(String resourceId,
                HisResourceSyncState.Recipe recipe, String sourceShardName,
                String destShardName) {
            this.resourceId = resourceId;
            this.syncRecipe = recipe;
            this.sourceShardName = sourceShardName;
            this.destShardName = destShardName;
        }

        @Override
        public String toString() {
            return "SyncChangelogsParameters [resourceId=" + resourceId + ", syncRecipe=" + syncRecipe + ", sourceShardName=" + sourceShardName + ", destShardName=" + destShardName + "]";
        }
    }

    /**
     * shouldRetry never retries this type, either thrown directly or as the direct cause of
     * another exception. Bad arguments therefore fail the activity at once instead of using up
     * retries.
     */
    private class InvalidActivityContextArgument extends RuntimeException {
        private static final long serialVersionUID = -4716597906587219411L;

        public InvalidActivityContextArgument(String errMsg) {
            super(errMsg);
        }
    }

    /**
     * Registers the sync changelogs activity.
     *
     * @param activityService the valid Activity Service.
     */
    public static void registerSyncChangelogActivity(ActivityService activityService) {
        logger.info("Register syncChangelogsActivity activity");
        ActivityDefinition.Builder builder = new ActivityDefinition.Builder();
        builder.setActivityName(SYNC_CHANGELOGS_ACTIVITY_NAME);
        builder.setActivityClass(SyncChangelogsActivity.class.getSimpleName());
        // The start phase is an instance of this class, so execute, shouldRetry and getRetryDelay
        // below govern every run.
        builder.setStartPhase(new SyncChangelogsActivity());
        ActivityDefinition mergeActivity = builder.build();

        try {
            activityService.registerActivity(mergeActivity);
            logger.info("syncChangelogsActivity activity registration succeeded.");
        } catch (DuplicateActivityException dae) {
            throw new RuntimeException("Attempt to register an already registered syncChangelogsActivity activity");
        }
    }

    /**
     * Retrieve the one and only instance of the activity by taking the lock.
     *
     * @param activityService the valid Activity Service
     */
    public static ActivityDefinition getActivity(ActivityService activityService) {
        ActivityDefinition activity = null;

        // Only the lookup runs under the class lock, so concurrent callers of getActivity look up
        // the definition one at a time.
        synchronized (SyncChangelogsActivity.class) {
            try {
                activity = activityService.findActivity(SYNC_CHANGELOGS_ACTIVITY_NAME);
            } catch (ActivityNotFoundException ex) {
                // registerSyncChangelogActivity must have run before this lookup, or the caller
                // gets a RuntimeException.
                throw new RuntimeException("syncChangelogsActivity is not registered");
            }
        }

        return activity;
    }

    /**
     * The method returns the class name.
     *
     * @return the simple class name
     */
    @Override
    public String getId() {
        // The same simple class name is given as the activity class during registration.
        return this.getClass().getSimpleName();
    }

    /**
     * Performs the activity execution.
     *
     * @param context the activity execution context.
     */
    @Override
    public String execute(ActivityExecutionContext context) throws Exception {
        ActivityExecutionArguments arguments = context.getArguments();
        // A null argument set and a missing parameter are both rejected through the else branch as
        // a non-retryable error.
        if (arguments != null && arguments.get(SYNC_CHANGELOGS_PARAMETER) != null) {
            // A value of any other type fails this cast with ClassCastException. shouldRetry does
            // not exempt that exception, so it is retried like a transient error.
            SyncChangelogsParameters parameters = (SyncChangelogsParameters)arguments.get(SYNC_CHANGELOGS_PARAMETER);
            if (parameters == null) {
                throw new InvalidActivityContextArgument("Merge parameters is null.");
            }

            // get sharding client
            IHisShardClientXdb hisShardClient = SpringService.getBean(SpringService.Beans.DataService.HIS_SHARDING_CLIENT,
                    IHisShardClientXdb.class);

            // Any exception from the sync reaches the activity framework, which asks shouldRetry
            // whether to run again.
            hisShardClient.syncChangelogs(parameters.resourceId, parameters.syncRecipe, parameters.sourceShardName, parameters.destShardName);

        } else {
            throw new InvalidActivityContextArgument("missing "+SYNC_CHANGELOGS_PARAMETER+" argument in context");
        }
        return null;
    }

    /**
     * Determines whether to retry or not on exception by decoding the
     * exception. The presence of unrecoverable exception, either as the
     * exception itself or as its direct cause, will fail the activity
     * irrespective of retry count. The method will return false
     * in those cases, else the retryCount has to be less than specified
     * maximum retry count.
     *
     * @param context the activity execution context
     * @param retryCount the current retry count
     * @param exception the exception object
     * @return true if retry is allowed else false
     */
    @Override
    public boolean shouldRetry(ActivityExecutionContext context,
                               int retryCount, Exception exception) {
        // The guard skips building the full stack-trace string when debug logging is off.
        if (logger.isDebugEnabled()) {
            logger.debug("retryCount {}, max retry count {}, caught exception {}", retryCount, maxRetryCount, exception.toString());
            logger.debug("stack trace: {}", ExceptionUtils.getFullStackTrace(exception));
        }

        // The order of checks matters: non-retryable types are tested before the retry count, so
        // they fail even on the first attempt.
        if (exception instanceof InvalidActivityContextArgument) {
            logger.error("caught InvalidActivityContextArgument, will not retry");
            return false;
        }

        if (exception instanceof UnrecoverableException) {
            logger.error("caught {}, will not retry", exception.getClass().getSimpleName());
            return false;
        }

        // Only one level of cause is inspected; a non-retryable exception wrapped two levels deep
        // is still retried.
        Throwable cause = exception.getCause();
        if (cause != null && (cause instanceof InvalidActivityContextArgument || cause instanceof UnrecoverableException)) {
            logger.error("caught exception cause is {}, will not retry", cause.getClass().getSimpleName());
            return false;
        }

        // With a maximum of 5, retryCount values 0 through 4 return true and 5 or more give up.
        if (retryCount < maxRetryCount) {
            logger.error("will retry");
            return true;
        } else {
            logger.error("give up after {} retries", retryCount);
            return false;
        }
    }

    /**
     * Returns the delay for retrying the activity.
     *
     * @param context the activity execution context
     * @param retryCount the current retry count
     * @param exception the exception object
     * @return the delay, always 0
     */
    @Override
    public long getRetryDelay(ActivityExecutionContext context,
                              int retryCount, Exception exception) {
        // A delay of zero means every retry starts immediately after the failure.
        return 0;
    }
}
