package com.vmware.statsplatform.activity.impl.v2.executors;

import com.vmware.statsplatform.activity.api.ActivityPhaseExecutionInfo;

import java.io.Serializable;

/**
 * Represents all of the metadata related to the execution of a given phase of
 * work.  This includes the amount of time it took to execute the phase, as well
 * the last known exception thrown from the phase, etc.  If the phase was
 * retried then this information is reflected here.
 * <p/>
 * This class is not thread-safe
 */
class PhaseExecutionInfo implements ActivityPhaseExecutionInfo, Serializable {
  private String phaseId;
  private int executionOrder;
  private long startTime = 0;
  private String sliceId;
  private long executionTime = 0;
  private long totalElapsedTime = 0;
  private int retryCount = 0;
  private String nextPhaseId;
  private Exception exception;
  private boolean completed = false;
  private boolean successful = false;
  /**
   * Not serialized, so it is 0 after deserialization until beforePhaseExecution sets it again.
   */
  private transient long currentStartTime;

  private static final long serialVersionUID = 1L;

  public PhaseExecutionInfo(String phaseId, int executionOrder) {
    this.phaseId = phaseId;
    this.executionOrder = executionOrder;
    // Fixed at construction and kept across retries. If created at 1000, a retry starts at 4000
    // and ends at 4500, then executionTime is 500 and totalElapsedTime is 3500.
    startTime = System.currentTimeMillis();
  }

  // copies all state, keeping the original execution times and absolute start time
  public PhaseExecutionInfo(PhaseExecutionInfo original) {
    this.phaseId = original.phaseId;
    this.executionOrder = original.executionOrder;
    this.startTime = original.startTime;
    this.sliceId = original.sliceId;
    this.executionTime = original.executionTime;
    this.totalElapsedTime = original.totalElapsedTime;
    this.retryCount = original.retryCount;
    this.nextPhaseId = original.nextPhaseId;
    this.exception = original.exception;
    this.completed = original.completed;
    this.successful = original.successful;
    this.currentStartTime = original.currentStartTime;
  }

  @Override
  public String getPhaseId() {
    return phaseId;
  }

  @Override
  public int getExecutionOrder() {
    return executionOrder;
  }

  @Override
  public String getSliceId() {
    return sliceId;
  }

  @Override
  public boolean getCompleted() {
    return completed;
  }

  @Override
  public boolean getSuccessful() {
    return successful;
  }

  @Override
  public String getNextPhaseId() {
    return nextPhaseId;
  }

  @Override
  public Exception getException() {
    return exception;
  }

  @Override
  public long getStartTime() {
    return startTime;
  }

  @Override
  public long getExecutionTime() {
    return executionTime;
  }

  @Override
  public long getTotalElapsedTime() {
    return totalElapsedTime;
  }

  @Override
  public int getRetryCount() {
    return retryCount;
  }

  /**
   * Must run before each attempt's phaseSuccess or phaseFailed, since executionTime is measured
   * from the time set here.
   */
  void beforePhaseExecution() {
    currentStartTime = System.currentTimeMillis();
  }

  void phaseSuccess(String nextPhaseId) {
    this.nextPhaseId = nextPhaseId;
    this.successful = true;
    phaseCompleted();
  }

  void phaseFailed(Exception exception) {
    this.exception = exception;
    // Set to false explicitly so a failure reported after an earlier success on the same object
    // reads as unsuccessful.
    this.successful = false;
    phaseCompleted();
  }

  /**
   * Stores the given absolute count rather than incrementing.
   */
  void retryPhase(int retryCount) {
    this.retryCount = retryCount;
  }

  /**
   * executionTime covers only the latest attempt, while totalElapsedTime runs from construction.
   */
  private void phaseCompleted() {
    long completionTime = System.currentTimeMillis();
    executionTime = completionTime - currentStartTime;
    totalElapsedTime = completionTime - startTime;
    completed = true;
  }
}
