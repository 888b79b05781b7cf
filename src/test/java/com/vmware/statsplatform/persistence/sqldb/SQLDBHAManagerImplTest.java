/*
 * Drives the single-node HA path in order within one test. It sets the server count to one, runs
 * the election, checks the master info and declares it ready. It then watches the status checker
 * and the coordinator, and finally reports a master failure through the function handler. Every
 * step reads or changes the same SQLHAInfoCache, so later checks depend on the state that earlier
 * steps leave. await polls for values that background work fills in, and a second test checks host
 * extraction from connection strings.
 */
package com.vmware.statsplatform.persistence.sqldb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.vmware.statsplatform.persistence.PersistenceService;
import com.vmware.statsplatform.persistence.StartExample;
import com.vmware.vcops.platform.api.model.common.info.MasterXDBInfo;
import com.vmware.vcops.platform.common.PlatformEnvironment;
import com.vmware.vcops.platform.gemfire.GemfireFunctionHandler;

import java.util.concurrent.Callable;

import org.apache.geode.cache.execute.FunctionService;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * SQL HA on one node, as the host runs it after the start: the node elects itself master of the
 * central database named by the setting repl.jdbc.url, watches that database, and the coordinator
 * finds it up.
 */
public class SQLDBHAManagerImplTest {

    /**
     * Starts the services, so that the function handler and the persistence config exist.
     */
    @BeforeClass
    public static void start() {
        StartExample.start();
    }

    /**
     * Calls value every 200 ms until it gives a non-null result or 30 seconds pass, then returns
     * the last result. That result may still be null, so callers assert on it.
     */
    private static <T> T await(Callable<T> value) throws Exception {
        long end = System.currentTimeMillis() + 30000L;
        T found = value.call();
        while (found == null && System.currentTimeMillis() < end) {
            Thread.sleep(200L);
            found = value.call();
        }
        return found;
    }

    @Test
    public void theOnlyNodeBecomesMasterOfTheDatabaseOfTheSetting() throws Exception {
        GemfireFunctionHandler handler = (GemfireFunctionHandler) FunctionService
                .getFunction(GemfireFunctionHandler.FUNCTION_ID);
        // With a count of one, this node is the only candidate in the election that follows.
        PersistenceService.setServerCount(1);
        PersistenceService.electAndWaitForMaster(PersistenceService.getGemfireCache(), handler);

        final SQLHAInfoCache info = PersistenceService.getSQLHAInfoCache();
        String url = PersistenceService.getConfig().getString(Utils.DB_CONNECTION_STRING);
        assertEquals(url, info.getMasterInfo().masterConnectionString);
        assertEquals(SQLDBRole.MASTER, info.getMasterInfo().sliceDbRole);
        assertFalse(info.hasReplica());
        assertEquals(PlatformEnvironment.getProcessInstanceId(), PersistenceService.getSQLMasterAnalyticsName());
        assertEquals("", PersistenceService.getSQLReplicaAnalyticsName());
        // The slice stays INITIALIZING until declareMasterReplicaReady moves it to INITIALIZED.
        assertEquals(SQLDBSliceInfo.INITIALIZING, info.getMasterSQLDBSliceInfo().getStatus());
        PersistenceService.declareMasterReplicaReady();
        assertEquals(SQLDBSliceInfo.INITIALIZED, info.getMasterSQLDBSliceInfo().getStatus());
        PersistenceService.waitForMasterPersistenceReady(1, 1);

        // the master's status checker reaches the database
        SQLDBStatus status = await(new Callable<SQLDBStatus>() {
            public SQLDBStatus call() {
                return info.getMasterSQLDBStatus();
            }
        });
        // The checker fills in the status in the background, so it is polled; null after 30
        // seconds fails here.
        assertNotNull(status);
        assertEquals(0, status.getFailureCount());

        // the coordinator a replica runs finds the master up
        new SQLDBHACoordinator().run();
        assertEquals(MasterXDBInfo.Status.UP, await(new Callable<MasterXDBInfo.Status>() {
            public MasterXDBInfo.Status call() {
                return info.getHACoordinatorStatus();
            }
        }));

        // a coordinator whose first run finds master failures checks the database itself
        SQLDBStatus failing = new SQLDBStatus();
        failing.setIfMonitored(true);
        failing.updateFailureCount(2);
        info.setMasterSQLDBStatus(failing);
        new SQLDBHACoordinator().run();
        assertEquals(0, info.getMasterSQLDBStatus().getFailureCount());

        // a master failure reported to the master is left to a replica
        assertTrue(handler.invoke("ISQLDBHAManager.handleMasterFailed", new Object[0]).isSucceeded());
        assertEquals(url, info.getMasterInfo().masterConnectionString);
        assertEquals("MASTER", PersistenceService.getConfig().getString(Utils.DB_ROLE_STRING));
    }

    @Test
    public void theReplicatorTakesTheHostFromTheConnectionString() {
        // The replica URL in the config names the host 127.0.0.1.
        assertEquals("127.0.0.1", Utils.extractIPFromConnectionString(
                PersistenceService.getConfig().getString(Utils.REPLICA_DB_CONNECTION_STRING)));
        try {
            // There is no host part after the scheme, so extraction throws a RuntimeException.
            Utils.extractIPFromConnectionString("jdbc:postgresql:vcopsdb");
            fail("a connection string without host is refused");
        } catch (RuntimeException expected) {
        }
    }
}
