/*
 * Contract for running an upgrade and returning an int status, which SqlDbUpgrade passes to
 * System.exit.
 */
package com.vmware.statsplatform.persistence.util.sql;

public interface UpgradeActionExecutor {
   public int execute();
}
