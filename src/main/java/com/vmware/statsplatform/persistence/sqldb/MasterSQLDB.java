/*
 * Serializable value that pairs the master and replica connection strings with this slice's
 * database role and a timestamp.
 */
package com.vmware.statsplatform.persistence.sqldb;

import java.io.Serializable;

public class MasterSQLDB implements Serializable {
  /**
   * A fixed id keeps earlier serialized forms readable as long as the fields stay compatible.
   */
  private static final long serialVersionUID = 6381498608112216928L;
  SQLDBRole sliceDbRole;
  String masterConnectionString;
  long timeStamp;
  String replicaConnectionString;

  public MasterSQLDB(String masterConnectionString,
                     String replicaConnectionString, SQLDBRole sliceDbRole, long timeStamp) {
    this.masterConnectionString = masterConnectionString;
    this.replicaConnectionString = replicaConnectionString;
    this.sliceDbRole = sliceDbRole;
    this.timeStamp = timeStamp;
  }

  public String getReplicaConnectionString() {
    return replicaConnectionString;
  }
}
