package com.vmware.statsplatform.persistence.util.sql;

import java.sql.Connection;

/**
 * Base of the Java steps of an upgrade action. UpgradeActionExecutorManager builds the named class
 * with the upgrade's connection and calls execute().
 */
public abstract class JavaUpgraderBase {

    /** The connection of the running upgrade; steps neither commit nor close it. */
    protected final Connection conn;

    public JavaUpgraderBase(Connection conn) {
        this.conn = conn;
    }

    /** Runs the step. */
    public abstract void execute() throws Exception;
}
