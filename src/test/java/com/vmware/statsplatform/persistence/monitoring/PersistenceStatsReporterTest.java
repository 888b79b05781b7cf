/*
 * Reads persistence metrics through JMX. It looks up the single MBean registered under the
 * persistence metric domain and invokes its collect operation, which returns one slice. The first
 * test takes a baseline collect, inserts two resources and makes one historical data service call.
 * It then checks the slice's resource identity and its SQL, cache, HDS and activity counters. The
 * second test compares the current transaction count before and after an empty callback run with
 * SUPPORTS propagation. The counters are read only through collect, so each test calls it before
 * and after the work it measures.
 */
package com.vmware.statsplatform.persistence.monitoring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.integrien.alive.common.adapter3.MetricKey;
import com.integrien.alive.common.adapter3.config.ResourceIdentifierConfig;
import com.vmware.statsplatform.persistence.PersistenceService;
import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.StartExample;
import com.vmware.statsplatform.persistence.his.IHistoricalDataService;
import com.vmware.statsplatform.persistence.resource.IResourceDataService;
import com.vmware.statsplatform.persistence.resource.ResourceData;
import com.vmware.statsplatform.persistence.resource.ResourceIdentifier;
import com.vmware.statsplatform.persistence.resource.ResourceKey;
import com.vmware.vcops.platform.api.model.common.SliceMetricData;
import com.vmware.vcops.platform.common.MetricKeyReferences;
import com.vmware.vcops.platform.common.PlatformEnvironment;

import java.lang.management.ManagementFactory;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * The stats reporter as the start publishes it: an MBean whose collect operation asks every
 * collector of "persistenceStatsReporter" for its metrics of the last window.
 */
public class PersistenceStatsReporterTest {

    @BeforeClass
    public static void start() {
        StartExample.start();
    }

    /**
     * The wildcard name matches every MBean in the persistence domain; asserting exactly one makes
     * the invoke target unambiguous. collect takes no arguments, so params and signature are null.
     */
    private static SliceMetricData collect() throws Exception {
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        Set<ObjectName> names = server.queryNames(new ObjectName(PersistenceService.PERSISTENCE_METRIC_DOMAIN + ":*"),
                null);
        assertEquals(1, names.size());
        SliceMetricData[] slices = (SliceMetricData[]) server.invoke(names.iterator().next(), "collect", null, null);
        // One slice is expected per collect; its resource key describes the persistence process
        // itself.
        assertEquals(1, slices.length);
        return slices[0];
    }

    /**
     * The string key is turned into the MetricKey used in the slice map; a metric that the slice
     * lacks comes back null, which is what the assertNotNull checks rely on.
     */
    private static Double value(SliceMetricData slice, String key) {
        MetricKey metricKey = MetricKeyReferences.getMetricKey(key);
        Map<MetricKey, Double> values = slice.getValues();
        return values.get(metricKey);
    }

    private static void insertResource() {
        // A random name makes each call insert a new resource instead of updating an earlier one.
        String name = "stats-" + UUID.randomUUID();
        ResourceKey key = new ResourceKey("StatsAdapter", "Host", name);
        key.setResourceIds(Arrays.asList(new ResourceIdentifier("id", name, true)));
        ResourceData resource = new ResourceData();
        resource.setResourceKey(key);
        SpringService.getBean(SpringService.Beans.DataService.RESOURCE, IResourceDataService.class)
                .insertOrUpdate(resource);
    }

    @Test
    public void theMBeanReportsTheTransactionsAndResourcesOfTheCentralDatabase() throws Exception {
        // The leading collect closes the earlier window, so the counts read afterwards include the
        // calls made here.
        collect();
        insertResource();
        insertResource();
        // This call gives hdsStatsAspect something to time, at both the API and the DAO level, for
        // the HDS counters checked at the end.
        SpringService.getBean(SpringService.Beans.DataService.HISTORICAL, IHistoricalDataService.class)
                .retrieveAllResourceDocumentIDs();
        SliceMetricData slice = collect();

        assertEquals(PlatformEnvironment.getPersistenceResourceName(), slice.getResourceKey().getResourceName());
        ResourceIdentifierConfig nodeId = slice.getResourceKey().getIdentifiers().get(0);
        assertEquals("NODEID", nodeId.getKey());
        assertEquals(PlatformEnvironment.getProcessInstanceId(), nodeId.getValue());

        // The checks use >= because other work in the same process may add transactions and
        // resources; this test contributes two inserts.
        assertTrue(value(slice, "ControllerSQL|Transactions|Count") >= 2);
        assertTrue(value(slice, "ControllerSQL|TotalResourceCount") >= 2);
        assertTrue(value(slice, "ControllerSQL|Size") > 0);
        assertNotNull(value(slice, "LRUCache|CurrentCount"));
        assertNotNull(value(slice, "HDS|HdsActivitySubmissionCount"));
        assertNotNull(value(slice, "activities|activitiesCount"));
        assertNotNull(value(slice, "activities|finishedActivitiesCount"));
        // hdsStatsAspect times the historical call and the DAO call under it.
        assertTrue(value(slice, "HDS|HdsApiCalls:retrieveAllResourceDocumentIDs|Count") >= 1);
        assertTrue(value(slice, "HDS|HdsDaoCalls:getAllHistoricalResourceIds|Count") >= 1);
    }

    @Test
    public void aSupportsCallWithNoTransactionLeavesNoTransactionOpen() throws Exception {
        Double before = value(collect(), "ControllerSQL|Transactions|CurrentCount");
        // The transaction manager is fetched by its bean name, mainTxnManager.
        TransactionTemplate template = new TransactionTemplate(SpringService.getInstance()
                .getBean("mainTxnManager", DataSourceTransactionManager.class));
        // With SUPPORTS and no surrounding transaction, the callback runs without a real
        // transaction. The open-transaction count must come back to the same value, so this path
        // must not leave a transaction counted as open.
        template.setPropagationBehavior(TransactionDefinition.PROPAGATION_SUPPORTS);
        template.execute(status -> null);

        assertEquals(before, value(collect(), "ControllerSQL|Transactions|CurrentCount"));
    }
}
