/*
 * Holds one default executor and any number of named custom executors, each serving a disjoint set
 * of activity classes. The calls must come in order: initialize creates the default executor and
 * records the queue manager, createCustomExecutor may then be called repeatedly, and start
 * launches everything; registering after start throws. stop shuts down the custom executors before
 * the default, and a failure in one is logged so the others still stop. The ForTest methods reset,
 * pause and resume every executor.
 */
package com.vmware.statsplatform.activity.impl.v2.executors;

import com.vmware.statsplatform.activity.impl.v2.queues.QueueManager;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;

public class ActivityExecutorManager {
  
  private ActivityExecutor defaultExecutor = null;
  
  private Map<String, ActivityExecutor> customExecutors = new HashMap<String, ActivityExecutor>();
  
  /**
   * Union of all custom executors' classes, used to reject a new executor whose classes overlap.
   */
  private Set<String> customClasses = new HashSet<String>();
  private QueueManager queueManager;
  private AtomicBoolean started = new AtomicBoolean(false);
  
  private static final Logger logger = Logger.getLogger(ActivityExecutorManager.class);
  
  
  public void initialize(QueueManager queueManager) {
    this.queueManager = queueManager;
    this.defaultExecutor = ActivityExecutor.createDefaultExecutor(queueManager);
    
    
  }

  public void start() {
    // Makes repeated start calls no-ops; initialize must have run first, or defaultExecutor is
    // null.
    if (this.started.get()) {
      return;
    }
    
    defaultExecutor.start();
    started.set(true);
    
    synchronized (customExecutors) {
      for (ActivityExecutor executor : customExecutors.values()) {
        executor.start();
      }
    }
  }
  
  public void createCustomExecutor(String name, int threadCount, Set<String> activityClasses) {
    
    // Custom executors must all be registered before start, since start launches only those
    // present at that moment.
    if (started.get()) {
      throw new RuntimeException("Executors have already started");
    }
    
    if (queueManager == null) {
      throw new RuntimeException("Custom Executor registration before class has been initialized");
    }
    
    ActivityExecutor executor = null;
    synchronized (customExecutors) {
      // Validation and insertion share one lock, so two concurrent registrations cannot both pass
      // the overlap check.
      validateActivityClasses(activityClasses);
      
      executor = ActivityExecutor.createCustomExecutor(name, threadCount, activityClasses, queueManager);
      customExecutors.put(name, executor);
      customClasses.addAll(activityClasses);
    }
    
    queueManager.registerCustomExecutor(executor);
    
  }
  
  public ActivityExecutor getDefaultExecutor() {
    return defaultExecutor;
  }
  
  private void validateActivityClasses(Set<String> activityClasses) {
    if (activityClasses == null || activityClasses.isEmpty()) {
      String msg = "null/empty activity classes are not allowed for custom executors";
      logger.error(msg);
      throw new IllegalArgumentException(msg);
    }
    
    // ensure that custom executors are not created with overlapping activity classes
    Set<String> tmp = new HashSet<String>(activityClasses);
    // For example, with existing classes {A, B} and a new set {B, C}, tmp becomes {B} and
    // registration fails.
    tmp.retainAll(customClasses);
    if (!tmp.isEmpty()) {
      String msg = "activity class(es) are handled by other custom executors: " + Arrays.toString(tmp.toArray());
      logger.error(msg);
      throw new IllegalArgumentException(msg);
    }
  }
  
  
 
  public void stop() {
    
    // stop the custom executors first
    synchronized (customExecutors) {
      for (ActivityExecutor executor : customExecutors.values()) {
        try {
          executor.stop();
        }
        catch (Exception e) {
          logger.error("Failed to stop executor: " + executor.getName(), e);
        }
      }
      
    }
    
    // stop the default executor
    try {
      if (defaultExecutor != null)
        defaultExecutor.stop();
    }
    catch (Exception e) {
      logger.error("Failed to stop default executor", e);
    }
  }
  
  public void resetForTest() {
    for (ActivityExecutor executor : customExecutors.values()) {
      try {
        executor.stop();
      }
      catch (Exception e) {
        logger.error("Failed to stop executor: " + executor.getName(), e);
      }
    }
    
    // Fresh collections let the same names and classes be registered again; the default executor
    // is kept and restarted by the next start.
    customExecutors = new HashMap<String, ActivityExecutor>();
    customClasses = new HashSet<String>();
    
    if (defaultExecutor != null) {
      try {
        defaultExecutor.stop();
      }
      catch (Exception e) {
        logger.error("Failed to stop default executor", e);
      }
    }
    
    started.set(false);
  }

  public void initForTest(QueueManager queueManager) {
    this.queueManager = queueManager;
    this.defaultExecutor = ActivityExecutor.createDefaultExecutor(queueManager);
  }
  
  public void pauseForTest() {
    defaultExecutor.pauseForTest();
    for (ActivityExecutor e: customExecutors.values()) {
      e.pauseForTest();
    }
  }
  
  public void resumeForTest() {
    defaultExecutor.resumeForTest();
    for (ActivityExecutor e : customExecutors.values()) {
      e.resumeForTest();
    }
  }
  
}
