/*
 * Turns requests to run a named activity into persisted Activity records on queues keyed by
 * activity class and entity, and hands back a future for each one. initialize must run with a
 * cache before start. It obtains the data service and future manager from Spring and sets up the
 * queue manager and then the executors, which are given that queue manager. It then registers the
 * default executor and a completion listener, and only then loads the queues. Once stop sets the
 * shutdown flag, the public entry points return null instead of doing work. Completion
 * notifications from the queue manager reach the future manager through the inner listener. Queued
 * and completed counts are also reported as metrics.
 */
package com.vmware.statsplatform.activity.impl.v2;

import com.integrien.alive.common.adapter3.MetricKey;
import com.vmware.statsplatform.activity.api.ActivityDefinition;
import com.vmware.statsplatform.activity.api.ActivityEntity;
import com.vmware.statsplatform.activity.api.ActivityExecutionArguments;
import com.vmware.statsplatform.activity.api.ActivityExecutionFuture;
import com.vmware.statsplatform.activity.api.ActivityNotFoundException;
import com.vmware.statsplatform.activity.api.ActivityService;
import com.vmware.statsplatform.activity.api.DuplicateActivityException;
import com.vmware.statsplatform.activity.impl.v2.executors.ActivityExecutorManager;
import com.vmware.statsplatform.activity.impl.v2.executors.ExecutionFuture;
import com.vmware.statsplatform.activity.impl.v2.executors.ExecutionFutureManager;
import com.vmware.statsplatform.activity.impl.v2.queues.QueueManager;
import com.vmware.statsplatform.activity.impl.v2.queues.RegionsManager;
import com.vmware.statsplatform.activity.persistence.v2.Activity;
import com.vmware.statsplatform.activity.persistence.v2.ActivityDataService;
import com.vmware.statsplatform.activity.persistence.v2.QueueId;
import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.monitoring.IPersistenceStatisticsCollector;
import com.vmware.vcops.platform.api.model.common.SliceMetricData;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.geode.cache.Cache;
import org.apache.log4j.Logger;

public class ActivityServiceImpl implements ActivityService, IPersistenceStatisticsCollector {
//----------------------------------------------------------------------------
//    constructor
//----------------------------------------------------------------------------
    private AtomicBoolean isShuttingDown = new AtomicBoolean(false);
    private ActivityRegistry activityRegistry;
    private ActivityDataService activityDS;
    private QueueManager queueManager;
    private ExecutionFutureManager futureManager;
    /**
     * Created with the service, unlike activityDS and futureManager, which remain null until
     * initialize or setupForTest runs.
     */
    private ActivityExecutorManager executorManager = new ActivityExecutorManager();
    private static final Logger logger = Logger.getLogger(ActivityServiceImpl.class);

    /**
     * Only the registry and an uninitialized queue manager are created here; no activity can be
     * executed before initialize supplies the data service.
     */
    ActivityServiceImpl() {
	activityRegistry = new ActivityRegistry();
	queueManager = new QueueManager();
    }

//----------------------------------------------------------------------------
//    initialization
//----------------------------------------------------------------------------
    public void initialize(Cache cache) {
	// Checked only when assertions are enabled; otherwise a null cache goes straight to the queue
	// manager.
	assert (cache != null);

	activityDS = SpringService.getInstance().getBean("activityDataService", ActivityDataService.class);
	queueManager.initialize(cache);
	// Must follow queueManager.initialize because the executor manager is given the initialized
	// queue manager.
	executorManager.initialize(queueManager);

	// register the default executor with the queue manager
	queueManager.registerDefaultExecutor(executorManager.getDefaultExecutor());
	 // initialize the future manager
        futureManager = SpringService.getInstance().getBean("activityFutureManager", ExecutionFutureManager.class);
        futureManager.initialize();
        
	 // register executor handling of completed activities
        queueManager.registerCompletedActivityListener(new CompletedActivityHandler());

        // Runs last, after the default executor and the completion listener have been registered
        // with the queue manager.
        queueManager.load();
        
        if (logger.isInfoEnabled()) {
            logger.info("Activity Service initialized - slice: " + queueManager.getNodeId());
        }
    }
    
    public void start() {
        // Clears the shutdown flag before the executors start, so requests are accepted again
        // after a stop.
        isShuttingDown.set(false);
        executorManager.start();
    }
    
    public void stop() {
        // The flag is set first so new requests return null while executors and queues are still
        // shutting down.
        isShuttingDown.set(true);
        executorManager.stop();
        queueManager.stop();
    }

    /**
     * Not guarded by the shutdown flag and does not depend on initialize having run.
     */
    public void createCustomActivityExecutor(String name, int threadCount, Set<String> activityClasses) {
	executorManager.createCustomExecutor(name, threadCount, activityClasses);
    }
//----------------------------------------------------------------------------
//    register activities
//----------------------------------------------------------------------------
    @Override
    public void registerActivity(ActivityDefinition activity) throws DuplicateActivityException {
        // During shutdown a registration is silently dropped and throws no
        // DuplicateActivityException.
        if(isShuttingDown.get())
            return;

	activityRegistry.register(activity);
    }

//----------------------------------------------------------------------------
//    find activities
//----------------------------------------------------------------------------
    @Override
    public ActivityDefinition findActivity(String activityName) throws ActivityNotFoundException {
        // Returns null during shutdown but throws ActivityNotFoundException for an unknown name,
        // so callers must handle both outcomes.
        if(isShuttingDown.get())
            return null;

        return activityRegistry.find(activityName);
    }

//----------------------------------------------------------------------------
//    execute an activity
//----------------------------------------------------------------------------
    public Collection<String> getAllActivityNames() {
        if(isShuttingDown.get())
            return null;

        return activityRegistry.getAllActivityNames();
    }
    
    public ActivityExecutionFuture execute(String activityName, ActivityEntity entity, ActivityExecutionArguments args)
            throws ActivityNotFoundException {
        // Submits at the default priority of 100.
        return execute(activityName, entity, args, 100);
    }
    
    public ActivityExecutionFuture execute(String activityName, ActivityEntity entity,
            ActivityExecutionArguments args, int priority) throws ActivityNotFoundException {

	// A null return here means the service is shutting down; the argument checks below are skipped
	// in that case.
	if(isShuttingDown.get())
            return null;

        if (activityName == null)
	    throw new IllegalArgumentException("Null activity name");

	if (entity == null)
	    throw new IllegalArgumentException("Null activity entity");

	// Throws ActivityNotFoundException before anything is queued or persisted when the name is not
	// registered.
	ActivityDefinition activity = activityRegistry.find(activityName);
	ActivityExecutionFuture future = execute(activity, entity, args, priority);
	if (logger.isDebugEnabled())
	    logger.debug("Activity submitted for execution: " + future);

	return future;
    }

    @Override
    public ActivityExecutionFuture execute(ActivityDefinition activityDefinition, ActivityEntity entity,
            ActivityExecutionArguments args) {
        return execute(activityDefinition, entity, args, 100);
    }
    
    public ActivityExecutionFuture execute(ActivityDefinition activityDefinition, ActivityEntity entity,
            ActivityExecutionArguments args, int priority) {
	if(isShuttingDown.get())
            return null;

        if (activityDefinition == null)
	    throw new IllegalArgumentException("Null activity definition");

	if (entity == null)
	    throw new IllegalArgumentException("Null entity");

	 Activity activity = null;
	 
        try {
            // Activities of the same class for the same entity share one queue, while a different
            // class or entity gets its own.
            QueueId queueId = new QueueId(activityDefinition.getActivityClass(), entity.getEntityId());
            // The queue is added before the activity is inserted, so the queue exists when the
            // submission is announced.
            queueManager.addQueue(queueId);
            
             activity = createActivity(activityDefinition, entity, priority);
             HashMap<String, Serializable> argsCopy = null;
             // Null or empty arguments are stored as null; otherwise a HashMap copy is stored, so
             // later changes to the caller's arguments object do not reach the stored map.
             if(args != null && !args.isEmpty()) 
                 // copy the args into a HashMap
                 argsCopy = new HashMap<String, Serializable>(args.getArguments());

             activityDS.insert(activity, argsCopy);

             // The queue manager is told about the activity only after its record has been
             // inserted.
             queueManager.activitySubmitted(activity.getId());
        } catch (Exception e) {
            logger.error("Failed to insert new actvity execution: ", e);
            throw new RuntimeException(e);
        } 

        return new ExecutionFuture(activity);
    }

    private Activity createActivity(ActivityDefinition activityDefinition, ActivityEntity entity, int priority) {
	assert (activityDefinition != null && entity != null);

	// The activity class, name, entity, priority, start time and phase name are all taken from the
	// definition and the arguments.
	Activity activity = new Activity();
	activity.setActivityClass(activityDefinition.getActivityClass());
	activity.setActivityName(activityDefinition.getActivityName());
	activity.setEntity(entity);
	activity.setPriority(priority);
	// Start time is the submission time in epoch milliseconds, not the time execution begins.
	activity.setStartTime(System.currentTimeMillis());
	// set the initial phase name
	activity.setPhaseName(activityDefinition.getStartPhaseId());
	return activity;
    }

//----------------------------------------------------------------------------
//    create and return a future for an existing activity
//----------------------------------------------------------------------------
    public ActivityExecutionFuture getActivityFuture(String executionId) throws ActivityNotFoundException {
        if(isShuttingDown.get())
            return null;

        // Builds a future from the execution id alone; no registry lookup happens here.
        return ExecutionFuture.construct(executionId);
    }
//----------------------------------------------------------------------------
// handle the completion of an activity
//----------------------------------------------------------------------------
    class CompletedActivityHandler implements RegionsManager.CompletedActivityListener {
        @Override
        public void update(UUID activityId) {
            
            // Null ids are ignored, so the future manager never receives them.
            if(activityId == null)
                return;
            
            // Exceptions are logged and not rethrown, so a failure in the future manager does not
            // propagate back to the queue manager's caller.
            try {
                futureManager.activityCompleted(activityId);
            } catch (Exception e) {
                logger.error("Failed to handle completed activity notification: " + activityId, e);
            }
        }
    }

//----------------------------------------------------------------------------
//    methods for testing
//----------------------------------------------------------------------------
    void setupForTest() {
	// Fetches the same Spring beans as initialize but skips queue and executor setup, which
	// initForTest handles.
	activityDS = SpringService.getInstance().getBean("activityDataService", ActivityDataService.class);
        futureManager = SpringService.getInstance().getBean("activityFutureManager", ExecutionFutureManager.class);
        futureManager.initialize();
    }

    void resetForTest() {
        // Clears every registered definition so a later test can register the same names without
        // DuplicateActivityException.
        activityRegistry.clear();
	executorManager.resetForTest();
    }

    /**
     * Stops the current queue manager before swapping in the supplied one, then wires executors,
     * the default executor and the completion listener to the new one.
     */
    void initForTest(QueueManager queueManager) {
	// stop any existing queue manager before replacing it
        if(this.queueManager != null)
            this.queueManager.stop();

        this.queueManager = queueManager;
	executorManager.initForTest(queueManager);
	// set the default executor
	this.queueManager.registerDefaultExecutor(executorManager.getDefaultExecutor());
	// A new listener instance is registered on the replacement queue manager; without it
	// completions on that manager would not reach the future manager.
	this.queueManager.registerCompletedActivityListener(new CompletedActivityHandler());
    }

    void startExecutorForTest() {
	executorManager.start();
    }

    void pauseExecutorsForTest() {
	executorManager.pauseForTest();
    }

    void resumeExecutorsForTest() {
	executorManager.resumeForTest();
    }

    @Override
    public void addMetricData(SliceMetricData data) {
        // Adds nothing when there is no data sink or no queue manager.
        if (data == null || queueManager == null) {
            return;
        }
        // Reported under the key path activities/activitiesCount, and the completed count under
        // activities/finishedActivitiesCount; both values come from the queue manager's
        // count-and-reset methods.
        data.add(new MetricKey(new String[]{"activities", "activitiesCount"}), queueManager.getQueuedActivityCountAndReset());
        data.add(new MetricKey(new String[]{"activities", "finishedActivitiesCount"}), queueManager.getCompletedActivityCountAndReset());
    }
}
