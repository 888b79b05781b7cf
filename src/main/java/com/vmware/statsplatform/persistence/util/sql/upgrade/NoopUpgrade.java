/*
 * Runs as a Java upgrade step whose execute does nothing, so the database reached through the
 * connection is left unchanged.
 */
package com.vmware.statsplatform.persistence.util.sql.upgrade;

import com.vmware.statsplatform.persistence.util.sql.JavaUpgraderBase;

import java.sql.Connection;

/**
 * Java based upgrader class
 */
public class NoopUpgrade extends JavaUpgraderBase {

    public NoopUpgrade(Connection conn) {
        super(conn);
    }

    @Override
    public void execute() throws Exception {
    }
}
