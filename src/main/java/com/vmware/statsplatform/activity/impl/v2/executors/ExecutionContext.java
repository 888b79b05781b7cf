/*
 * Tracks one activity run as a state machine. A run starts EXECUTING at its definition's start
 * phase and advances with setNextPhase. It may switch to ROLLINGBACK through startRollback, and it
 * ends COMPLETED through completeActivity, rollbackFailed or terminateExecution, each of which
 * records a completion state and time. scheduleRetry asks a failing phase whether to retry and
 * sets nextExecutionTime with a randomized backoff. Arguments and user data are not held here but
 * are read and written through the activityDataService bean on each call, keyed by the run id. The
 * definition and ActivityService are resolved lazily from Spring, and every nested or child
 * activity operation throws UnsupportedOperationException.
 */
package com.vmware.statsplatform.activity.impl.v2.executors;

import com.vmware.statsplatform.activity.api.ActivityCompletionState;
import com.vmware.statsplatform.activity.api.ActivityDefinition;
import com.vmware.statsplatform.activity.api.ActivityEntity;
import com.vmware.statsplatform.activity.api.ActivityExecutionArguments;
import com.vmware.statsplatform.activity.api.ActivityExecutionContext;
import com.vmware.statsplatform.activity.api.ActivityExecutionFuture;
import com.vmware.statsplatform.activity.api.ActivityNotFoundException;
import com.vmware.statsplatform.activity.api.ActivityPhase;
import com.vmware.statsplatform.activity.api.ActivityPhaseExecutionInfo;
import com.vmware.statsplatform.activity.api.ActivityService;
import com.vmware.statsplatform.activity.api.ActivityUserData;
import com.vmware.statsplatform.activity.persistence.v2.Activity;
import com.vmware.statsplatform.activity.persistence.v2.ActivityDataService;
import com.vmware.statsplatform.activity.persistence.v2.ActivityResults;
import com.vmware.statsplatform.activity.persistence.v2.ExecutionState;
import com.vmware.statsplatform.persistence.SpringService;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.log4j.Logger;

/**
 * Activity execution context holds all relevant information about the current
 * activity execution.
 * 
 */
public class ExecutionContext implements ActivityExecutionContext {

    /**
     * Holds a random UUID string for new runs or the persisted id; getArguments, getData and
     * saveData parse it back with UUID.fromString to key the data service.
     */
    private String activityId;

    private String activityName;
    private ActivityEntity entity;
    private ExecutionState executionState;
    private ActivityCompletionState completionState;
    private Serializable activityResults;

    private String phaseName;
    /**
     * Counts phases entered: setNextPhase adds one for each non-null phase, so the start phase is
     * 1 and rollback phases continue the same count.
     */
    private int phaseOrderId = 0;
    /**
     * Epoch millis before which a retried phase should not run again; 0 means no pending delay,
     * and setNextPhase resets it to 0.
     */
    private long nextExecutionTime = 0;
    private Exception executionException;
    private Exception rollbackException;
    private long startTime = 0;
    private long completionTime = 0;
    /**
     * Counts retries of the current phase only; it is reset to 0 on each phase change and
     * incremented before shouldRetry is asked, so the first retry query sees 1.
     */
    private int phaseRetryCount = 0;
    /**
     * Both transient references are filled lazily by getActivityService and getActivity, so they
     * are null after construction from a persisted Activity until first looked up.
     */
    private transient ActivityService activityService = null;
    private transient ActivityDefinition activity = null;

    /**
     * Measured from the startTime of the whole run, not of each phase: once a run is older than
     * this, scheduleRetry refuses every retry.
     */
    private static final long MAX_RETRY_TIME = 24 * 60 * 60 * 1000; // 24 hours
    private static final Logger logger = Logger
            .getLogger(ExecutionContext.class);

    /**
     * Starts a new run: it records the start time, generates a fresh id and enters the
     * definition's start phase in EXECUTING state. Because executionState is set before
     * setNextPhase, a null start phase id completes the run at once with SUCCESS and phaseOrderId
     * stays 0. A non-null parent is rejected.
     */
    public ExecutionContext(ActivityDefinition activity, ActivityEntity entity,
            ExecutionContext parent) {
        if (entity == null)
            throw new IllegalArgumentException("Null entity");
        if (activity == null)
            throw new IllegalArgumentException("Null activity");
        if (parent != null)
            throw new UnsupportedOperationException(
                    "Nested activties not currently supported");

        startTime = System.currentTimeMillis();
        this.activityId = UUID.randomUUID().toString();
        this.activity = activity;
        this.activityName = activity.getActivityName();
        this.entity = entity;
        this.executionState = ExecutionState.EXECUTING;
        this.setNextPhase(activity.getStartPhaseId());
    }

    /**
     * Rebuilds a context from a persisted Activity record, reading a null stored state as
     * EXECUTING. The definition is left null for getActivity to resolve by name, and
     * activityResults start empty because they are not taken from the record.
     */
    public ExecutionContext(Activity activity) {
        this.activityId = activity.getId().toString();
        this.activityName = activity.getActivityName();
        this.entity = activity.getEntity();
        ExecutionState activityExecutionState = activity.getExecutionState();
        this.executionState = activityExecutionState == null ? ExecutionState.EXECUTING
                : activityExecutionState;
        this.completionState = activity.getCompletionState();
        this.activityResults = null;

        this.phaseName = activity.getPhaseName();
        this.phaseOrderId = activity.getPhaseOrderId();
        this.nextExecutionTime = activity.getNextExecutionTime();
        this.executionException = activity.getExecutionException();
        this.rollbackException = activity.getRollbackException();
        this.startTime = activity.getStartTime();
        this.completionTime = activity.getCompletionTime();
        this.phaseRetryCount = activity.getPhaseRetryCount();

        this.activity = null;
    }

    /**
     * Copies field by field, sharing the same object references (entity, exceptions, results,
     * definition); the cached ActivityService is not copied and is looked up again on first use.
     */
    public ExecutionContext(ExecutionContext original) {
        this.activityId = original.activityId;
        this.activityName = original.activityName;
        this.entity = original.entity;
        this.executionState = original.executionState;
        this.completionState = original.completionState;
        this.activityResults = original.activityResults;
        this.phaseName = original.phaseName;
        this.phaseOrderId = original.phaseOrderId;
        this.nextExecutionTime = original.nextExecutionTime;
        this.executionException = original.executionException;
        this.rollbackException = original.rollbackException;
        this.startTime = original.startTime;
        this.completionTime = original.completionTime;
        this.phaseRetryCount = original.phaseRetryCount;
        this.activity = original.activity;
    }

    @Override
    public String getId() {
        return activityId;
    }

    @Override
    public String getParentId() {
        throw new UnsupportedOperationException(
                "Nested activities are not currently supported");
    }

    @Override
    public String getActivityName() {
        return activityName;
    }

    @Override
    public String getActivityClass() {
        // Resolving the definition by name may fail; that checked failure is logged and rethrown
        // unchecked because this interface method declares no exception.
        String res = null;
        try {
            res = getActivity().getActivityClass();
        } catch (ActivityNotFoundException e) {
            String errorMsg = "Activity not found: " + activityName;
            logger.error(errorMsg);
            throw new RuntimeException(errorMsg, e);
        }
        return res;
    }

    @Override
    public ActivityEntity getEntity() {
        return entity;
    }

    @Override
    public long getStartTime() {
        return startTime;
    }

    /**
     * Returns the same value as getPhaseOrderId; phases are identified here by their order
     * counter.
     */
    @Override
    public int getCurrentPhaseId() {
        return phaseOrderId;
    }

    @Override
    public ExecutionState getExecutionState() {
        return executionState;
    }

    @Override
    public int getPhaseOrderId() {
        return phaseOrderId;
    }

    @Override
    public List<ActivityPhaseExecutionInfo> getPhaseExecutionList() {
        throw new UnsupportedOperationException(
                "Phase execution info is not currently supported");
    }

    @Override
    public ActivityExecutionArguments getArguments() {
        // Looks up the data service bean on every call rather than caching it, and returns null
        // when no arguments are stored for this id.
        ActivityDataService ds = SpringService.getInstance().getBean(
                "activityDataService", ActivityDataService.class);

        Map<String, Serializable> args = ds.getArguments(UUID
                .fromString(activityId));
        if (args == null) {
            return null;
        }
        return new ActivityExecutionArguments(args);
    }

    @Override
    public ActivityUserData getData() {
        ActivityDataService ds = SpringService.getInstance().getBean(
                "activityDataService", ActivityDataService.class);
        // Unlike the by-name getter, this wraps the map even when the service returns null.
        Map<String, Serializable> data = ds.getUserData(UUID
                .fromString(activityId));
        return new ActivityUserData(data);
    }

    @Override
    public Serializable getData(String name) {
        ActivityDataService ds = SpringService.getInstance().getBean(
                "activityDataService", ActivityDataService.class);
        Map<String, Serializable> data = ds.getUserData(UUID
                .fromString(activityId));
        if (data == null)
            return null;
        return data.get(name);
    }

    @Override
    public void saveData(String name, Serializable value) {
        // Read-modify-write of the whole user-data map: the current map is fetched, one entry is
        // changed and the full map is stored back through saveData(ActivityUserData).
        ActivityUserData data = this.getData();
        data.put(name, value);
        this.saveData(data);
    }

    @Override
    public void saveData(ActivityUserData data) {
        ActivityDataService ds = SpringService.getInstance().getBean(
                "activityDataService", ActivityDataService.class);
        // A null or empty map is stored as null, so clearing all entries removes the user data
        // rather than saving an empty map.
        if (data == null || data.isEmpty()) {
            ds.setUserData(UUID.fromString(activityId), null);
        } else {
            // re-save
            Map<String, Serializable> d = new HashMap<String, Serializable>(
                    data.getData());
            ds.setUserData(UUID.fromString(activityId), d);
        }
    }

    @Override
    public void saveResults(Serializable results) {
        // Results live only in this object until toActivityResults copies them; a context rebuilt
        // from a persisted Activity starts with none.
        activityResults = results;
    }

    Serializable getActivityResults() {
        return activityResults;
    }

    @Override
    public ActivityExecutionFuture executeChildActivity(String activityName,
            ActivityEntity entity, ActivityExecutionArguments arguments)
            throws ActivityNotFoundException {
        throw new UnsupportedOperationException(
                "Nested activities are not currently supported");
    }

    @Override
    public ActivityExecutionFuture executeChildActivity(
            ActivityDefinition activity, ActivityEntity entity,
            ActivityExecutionArguments args) {
        throw new UnsupportedOperationException(
                "Nested activities are not currently supported");
    }

    @Override
    public List<ActivityExecutionFuture> getAllChildActivities() {
        throw new UnsupportedOperationException(
                "Nested activities are not currently supported");
    }

    @Override
    public List<ActivityExecutionFuture> getChildActivities() {
        throw new UnsupportedOperationException(
                "Nested activities are not currently supported");
    }

    @Override
    public List<ActivityExecutionFuture> getChildActivities(int phaseId) {
        throw new UnsupportedOperationException(
                "Nested activities are not currently supported");
    }

    @Override
    public boolean waitForChildActivities() {
        throw new UnsupportedOperationException(
                "Nested activities are not currently supported");
    }

    @Override
    public Collection<String> getCurrentPhaseChildrenIds() {
        throw new UnsupportedOperationException(
                "Nested activities are not currently supported");
    }

    @Override
    public long getCompletionTime() {
        return completionTime;
    }

    public long getNextExecutionTime() {
        return nextExecutionTime;
    }

    @Override
    public ActivityCompletionState getCompletionState() {
        return completionState;
    }

    /**
     * Takes a snapshot of a finished run for storage. It returns null while executionState is
     * anything but COMPLETED; otherwise it copies the id, timing, states, exceptions and saved
     * results into a new ActivityResults.
     */
    public ActivityResults toActivityResults() {
        if (!isComplete())
            return null;
        ActivityResults r = new ActivityResults();
        r.setActivityName(activityName);
        r.setActivityResults(activityResults);
        r.setCompletionState(completionState);
        r.setCompletionTime(completionTime);
        r.setEntity(entity);
        r.setExecutionException(executionException);
        r.setId(UUID.fromString(activityId));
        r.setRollbackException(rollbackException);
        r.setStartTime(startTime);
        return r;
    }

    boolean isComplete() {
        return executionState == ExecutionState.COMPLETED;
    }

    boolean isRollingBack() {
        return executionState == ExecutionState.ROLLINGBACK;
    }

    /**
     * Returns true once the definition can be resolved; a lookup failure is swallowed here and
     * shows only as the false result, after getActivity has logged it.
     */
    boolean isReady() {
        try {
            this.getActivity();
        } catch (Exception e) {

        }
        return this.activity != null;
    }

    String getPhaseName() {
        return phaseName;
    }

    /**
     * Entering a phase resets its retry count and delay. A null name means there is no further
     * phase, so the run is completed from its current state instead of advancing the counter;
     * during rollback, for example, this yields ACTIVITY_FAILED_ROLLBACK_OK.
     */
    void setNextPhase(String phaseName) {
        this.phaseName = phaseName;
        phaseRetryCount = 0;
        nextExecutionTime = 0;
        if (phaseName == null) {
            completeActivity();
            return;
        }
        phaseOrderId += 1;
    }

    int getPhaseRetryCount() {
        return phaseRetryCount;
    }

    Exception getExecutionException() {
        return executionException;
    }

    Exception getRollbackException() {
        return rollbackException;
    }

    /**
     * Returns the cached definition when present; otherwise looks it up by name under this
     * object's lock and caches it. A lookup failure is logged with the id and rethrown.
     */
    ActivityDefinition getActivity() throws ActivityNotFoundException {
        if (this.activity != null) {
            return this.activity;
        }
        synchronized (this) {
            try {
                this.activity = this.getActivityService().findActivity(
                        activityName);
                return this.activity;
            } catch (ActivityNotFoundException e) {
                logger.error("Activity Not Found: " + activityName
                        + ", activity id:" + activityId);
                throw e;
            }
        }
    }

    void beforePhaseExecute() {

    }

    void afterPhaseExecute() {

    }

    /**
     * Decides whether the current phase is retried and when. It returns false if the run is older
     * than MAX_RETRY_TIME or if the phase declines, and a phase that throws from shouldRetry
     * counts as declining. Otherwise it uses the phase's delay in seconds, falling back to
     * getDefaultRetryDelay when that call throws or returns 0 or less.
     */
    boolean scheduleRetry(ActivityPhase phase, Exception exception) {
        if ((this.startTime + MAX_RETRY_TIME) < System.currentTimeMillis()) {
            logger.error("Activity execution timed out after "
                    + (MAX_RETRY_TIME / 1000) + " seconds: " + activityId);
            return false;
        }
        // The count rises before the phase is asked, so a declined retry still leaves it raised;
        // the next setNextPhase resets it.
        phaseRetryCount += 1;
        boolean retry = false;
        try {
            retry = phase.shouldRetry(this, phaseRetryCount, exception);
        } catch (Exception e) {
            logger.warn("Phase retry failed for activity: " + activityId
                    + ", phase: " + phase.getId(), e);
        }
        if (!retry) {
            if (logger.isInfoEnabled()) {
                if (executionState == ExecutionState.EXECUTING) {
                    logger.info("Activity execution failed, rolling back: "
                            + activityId + ", phase: " + phase.getId()
                            + ", retries:" + phaseRetryCount);
                } else if (executionState == ExecutionState.ROLLINGBACK) {
                    logger.info("Activity rollback phase failed: " + activityId
                            + ", phase: " + phase.getId() + ", retries:"
                            + phaseRetryCount);
                }
            }
            return false;
        }
        long delay = 0;
        try {
            delay = phase.getRetryDelay(this, phaseRetryCount, exception);
        } catch (Exception e) {
            logger.warn("Phase getRetryDelay failed for activity: "
                    + activityId + ", phase: " + phase.getId(), e);
        }
        if (delay <= 0) {
            delay = getDefaultRetryDelay(phaseRetryCount);
        }

        // The delay is in seconds; a delay of 3, for example, sets nextExecutionTime 3000 ms after
        // now.
        nextExecutionTime = System.currentTimeMillis() + (delay * 1000);

        if (logger.isDebugEnabled()) {
            logger.debug("Retrying activity: " + activityId + ", phase: "
                    + phase.getId() + ", retries:" + phaseRetryCount
                    + ", delay: " + delay);
        }

        return true;
    }

    /**
     * Switches to ROLLINGBACK before entering the definition's rollback phase, so a null rollback
     * phase id completes the run as ACTIVITY_FAILED_ROLLBACK_OK; the failure is kept as
     * executionException. Calling this while already rolling back throws.
     */
    void startRollback(Exception exception) {
        if (this.isRollingBack()) {
            throw new IllegalArgumentException(
                    "Activity is being rolled back already");
        }
        this.executionState = ExecutionState.ROLLINGBACK;
        executionException = exception;
        setNextPhase(activity.getRollbackPhaseId());
        logger.error("Activity execution failed, rolling back: " + activityId,
                exception);
    }

    /**
     * Ends the run as ACTIVITY_FAILED_ROLLBACK_FAILED with the given rollback exception. If the
     * run has already completed, the call only logs a warning, so the first completion recorded
     * wins.
     */
    void rollbackFailed(Exception exception) {
        if (executionState == ExecutionState.COMPLETED) {
            logger.warn("Activity already completed execution, activity: "
                    + activityId);
            return;
        }
        rollbackException = exception;
        completionState = ActivityCompletionState.ACTIVITY_FAILED_ROLLBACK_FAILED;
        executionState = ExecutionState.COMPLETED;
        completionTime = System.currentTimeMillis();
        logger.warn("Activity rollback failed, activity: " + activityId);
    }

    /**
     * Picks the completion state from the state the run finishes in: EXECUTING becomes SUCCESS and
     * ROLLINGBACK becomes ACTIVITY_FAILED_ROLLBACK_OK. A second call only logs a warning and keeps
     * the first completion time and state.
     */
    void completeActivity() {
        if (executionState == ExecutionState.COMPLETED) {
            logger.warn("Activity already completed execution, activity: "
                    + activityId);
            return;
        }
        if (executionState == ExecutionState.EXECUTING) {
            completionState = ActivityCompletionState.SUCCESS;
        } else if (executionState == ExecutionState.ROLLINGBACK) {
            completionState = ActivityCompletionState.ACTIVITY_FAILED_ROLLBACK_OK;
        }
        executionState = ExecutionState.COMPLETED;
        completionTime = System.currentTimeMillis();
    }

    /**
     * Used when normal execution cannot be continued. Marks the activity as
     * completed and terminated abnormally.
     * 
     * @param exception the cause of the termination
     */
    void terminateExecution(Exception exception) {
        // As with the other completion methods, a run that has already completed is left
        // unchanged.
        if (executionState == ExecutionState.COMPLETED) {
            logger.warn("Activity already completed execution, activity: "
                    + activityId);
            return;
        }
        executionException = exception;
        completionState = ActivityCompletionState.ACTIVITY_TERMINATED_ABNORMALLY;
        executionState = ExecutionState.COMPLETED;
        completionTime = System.currentTimeMillis();
        logger.error("Activity terminated abnormally, activity: " + activityId);
    }

    public Collection<String> getAllChildActivitiesIds() {
        throw new UnsupportedOperationException(
                "Nested activities are not currently supported");
    }

    /**
     * Fetches the activityService bean lazily, checking before and inside the lock, so concurrent
     * first callers store a single lookup result.
     */
    private ActivityService getActivityService() {
        if (this.activityService != null) {
            return this.activityService;
        }
        synchronized (this) {
            if (this.activityService != null)
                return this.activityService;
            this.activityService = SpringService.getInstance().getBean(
                    "activityService", ActivityService.class);
            return this.activityService;
        }
    }

    /**
     * Gives a randomized exponential backoff in seconds. The base is 2^(retryCount-1) up to retry
     * 7 and 150 after that, and the result is rounded from a uniform value between the base and
     * twice the base. For example, retry 1 gives 1–2, retry 3 gives 4–8, retry 7 gives 64–128, and
     * retry 8 or later gives 150–300. Zero or negative counts give 0.
     */
    static long getDefaultRetryDelay(int retryCount) {
        if (retryCount <= 0) {
            return 0;
        }
        double p;
        if (retryCount > 7) {
            p = 150.0d; // base delay capped at 150 sec
        } else {
            p = Math.pow(2.0d, retryCount - 1);
        }
        return Math.round(p + (Math.random() * p));
    }

    /**
     * equals and hashCode use the same six fields (id, name, entity, execution state, phase order
     * and start time), so equal contexts hash alike; because state and phase are included,
     * advancing a context changes its hash.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof ExecutionContext)) {
            return false;
        }
        ExecutionContext other = (ExecutionContext) o;
        return new EqualsBuilder().append(activityId, other.activityId)
                .append(activityName, other.activityName)
                .append(entity, other.entity)
                .append(executionState, other.executionState)
                .append(phaseOrderId, other.phaseOrderId)
                .append(startTime, other.startTime).isEquals();
    }

    @Override
    public int hashCode() {
        HashCodeBuilder builder = new HashCodeBuilder();
        return builder.append(activityId).append(activityName).append(entity)
                .append(executionState).append(phaseOrderId).append(startTime)
                .toHashCode();
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("id:").append(activityId);
        builder.append("|activity:").append(activityName);
        builder.append("|entity:").append(entity);
        builder.append("|state:").append(executionState);
        return builder.toString();
    }

}
