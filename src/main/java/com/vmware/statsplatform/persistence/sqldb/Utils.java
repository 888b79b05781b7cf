/*
 * Reads database settings from configuration and tests whether a pooled database is reachable
 * within a time limit. checkConnection builds a throwaway pool that holds only the connection
 * parameters of the given one. It submits a TimedConnectionChecker, which runs select 1, to the
 * Spring executorService and waits up to the configured timeout. Every failure turns into false,
 * and the throwaway pool is closed afterwards. Other helpers resolve the configured database role
 * and pull the host part out of a JDBC URL.
 */
package com.vmware.statsplatform.persistence.sqldb;

import com.mchange.v2.c3p0.ComboPooledDataSource;
import com.vmware.statsplatform.persistence.PersistenceService;
import com.vmware.statsplatform.persistence.SpringService;

import java.beans.PropertyVetoException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.configuration.PropertiesConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Utils {
    static Logger logger = LoggerFactory.getLogger(Utils.class);
    /**
     * Keys looked up in the PropertiesConfiguration; the role key feeds getSQLDBRole and the
     * timeout key feeds getDBConnectionTimeOutInSec.
     */
    public static String LAST_SQL_DB_UPDATE_TIME = "sqldb.lastMasterdbUpdatedTime";
    public static String REPLICA_DB_CONNECTION_STRING = "repl.db.replicator.url";
    public static String DB_CONNECTION_STRING = "repl.jdbc.url";
    public static String DB_ROLE_STRING = "repl.db.role";
    public static String DB_CONNECTION_TIMEOUT_STRING = "repl.jdbc.timeOutInSec";

    /**
     * Cached timeout in seconds; null until the first call to getDBConnectionTimeOutInSec fills
     * it.
     */
    public static Long DB_CONNECTION_TIMEOUT_IN_SEC = null;

    /**
     * Loads the timeout once: 60 seconds by default, replaced by the configured value when a
     * configuration exists, with 60 again if the key is absent. After the first call the cached
     * value is returned, so later configuration changes are not picked up.
     */
    private static Long getDBConnectionTimeOutInSec() {
        if (DB_CONNECTION_TIMEOUT_IN_SEC == null) {
            // set a default of 60 (1 minute) if not specified in config
            DB_CONNECTION_TIMEOUT_IN_SEC = 60L;
            PropertiesConfiguration config = PersistenceService.getConfig();
            if (config != null) {
                DB_CONNECTION_TIMEOUT_IN_SEC = config.getLong(DB_CONNECTION_TIMEOUT_STRING, 60);
            }
        }

        return DB_CONNECTION_TIMEOUT_IN_SEC;
    }


    /**
     * Any exception from close is logged and swallowed, so a failing close inside a finally block
     * cannot replace the caller's result; null is skipped. closeConnection and closeStmt follow
     * the same pattern.
     */
    private static void closePool(ComboPooledDataSource dataSource) {
        try {
            if (null != dataSource)
                dataSource.close();
        }
        catch(Exception ex) {
            logger.error("error in close pool, ignore:", ex);
        }
    }

    private static void closeConnection(Connection conn) {
        try {
            if (null != conn) conn.close();
        } catch (Exception ex) { logger.error("error close connection, ignore:", ex); }
    }

    private static void closeStmt(PreparedStatement stmt) {
        try {
            if (null != stmt) stmt.close();
        } catch (Exception ex) { logger.error("error close stmt, ignore:", ex); }
    }



    /**
     * Builds a separate pool with only URL, driver class, user and password, so the caller's pool
     * and its settings stay untouched and the check can close the copy freely.
     */
    private static ComboPooledDataSource copyDataSource(ComboPooledDataSource dataSource) {
        ComboPooledDataSource retVal = new ComboPooledDataSource();
        try {
            // only the connection parameters are copied
            retVal.setJdbcUrl(dataSource.getJdbcUrl());
            retVal.setDriverClass(dataSource.getDriverClass());
            retVal.setUser(dataSource.getUser());
            retVal.setPassword(dataSource.getPassword());
        } catch (PropertyVetoException ex) {
            // setDriverClass can throw PropertyVetoException; the half-built pool is closed before
            // the failure is rethrown unchecked, and checkConnection catches it and reports false.
            closePool(retVal);
            throw new RuntimeException(ex);
        }

        return retVal;
    }


    /**
     * Runs on the executor and returns TRUE only if a connection opens and select 1 executes. Any
     * exception gives FALSE and is logged here instead of reaching the Future.
     */
    static class TimedConnectionChecker implements Callable<Boolean> {
        ComboPooledDataSource dataSource = null;

        public TimedConnectionChecker(ComboPooledDataSource dataSourceIn) {
            dataSource = dataSourceIn;
        }

        @Override
        public Boolean call() {
            Boolean retVal = Boolean.FALSE;
            Connection conn = null;
            PreparedStatement stmt = null;
            try {
                conn = dataSource.getConnection();
                stmt = conn.prepareStatement("select 1");
                stmt.execute();
                retVal = Boolean.TRUE;
            } catch (SQLException ex) {
                logger.error("error", ex);
            } catch(RuntimeException ex) {
                logger.error("error:", ex);
            } catch(Exception ex) {
                logger.error("error:", ex);
            } finally {
                // The statement is closed before its connection; both helpers accept null when
                // opening failed part way.
                Utils.closeStmt(stmt);
                Utils.closeConnection(conn);
            }

            return retVal;
        }

    };

    /**
     * Returns true only when the checker reports success within the timeout. Interruption, a
     * failed task, a timeout or a runtime error from copying all give false.
     */
    public static boolean checkConnection(ComboPooledDataSource dataSourceIn) {
        boolean retVal = false;

        ExecutorService executor = SpringService.getInstance().getBean("executorService", ExecutorService.class);
        ComboPooledDataSource dataSource = null;
        try {
            if (logger.isDebugEnabled()) logger.debug("Checking status of db:"
                    + dataSourceIn.getJdbcUrl());

            dataSource = copyDataSource(dataSourceIn);
            Callable<Boolean> checker = new TimedConnectionChecker(dataSource);
            Future<Boolean> result = executor.submit(checker);
            // Blocks the calling thread for at most the configured number of seconds, 60 by
            // default.
            retVal = result.get(Utils.getDBConnectionTimeOutInSec(), TimeUnit.SECONDS);
        } catch(InterruptedException ex) { logger.error("InterruptedException:", ex); }
        catch(ExecutionException ex) { logger.error("ExecutionException:", ex); }
        catch(TimeoutException ex) { logger.error("TimeoutException:", ex); }
        catch(RuntimeException ex) { logger.error("error:", ex); } finally {
            // Closes only the copy; dataSource is still null if copyDataSource threw, and
            // closePool skips null.
            Utils.closePool(dataSource);
        }

        return retVal;
    }

    /**
     * Enum.valueOf needs the exact constant name: a missing key gives a NullPointerException and
     * an unknown name gives an IllegalArgumentException.
     */
    public static SQLDBRole getSQLDBRole(PropertiesConfiguration config) {
        String roleString = config.getString(Utils.DB_ROLE_STRING);
        return SQLDBRole.valueOf(roleString);
    }

    public static String extractIPFromConnectionString(String conn) {
        int startPos = conn.indexOf("//");
        int endPos = conn.lastIndexOf(":");

        if (startPos == -1 || endPos == -1
                || startPos > endPos)
            throw new RuntimeException("mal-formed connection url:" + conn);

        return conn.substring(startPos + 2, endPos);
    }

    public static void main(String argv[]) {
        System.out.println(extractIPFromConnectionString("jdbc:postgresql://10.20.133.99:5433/vcopsdb"));
    }


}
