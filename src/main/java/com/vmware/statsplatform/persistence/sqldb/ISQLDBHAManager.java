/*
 * Callbacks run on cluster members when the master SQL database fails or a new master appears.
 */
package com.vmware.statsplatform.persistence.sqldb;

public interface ISQLDBHAManager {
  /**
   * called from gemfire server
   */
  public void handleMasterFailed();

  public void handleNewMaster(String connectionString, Long timeStamp);
}
