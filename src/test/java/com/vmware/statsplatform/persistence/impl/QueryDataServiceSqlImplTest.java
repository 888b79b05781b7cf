/*
 * Writes historical resource versions and reads them back with the query data service. The
 * resource helper inserts one version with a single string property and then updates it with a
 * later one, giving two values at known times. The tests query those values over a window, at one
 * instant, at the current time, and through an SQL filter on current values. Results nest by
 * document id, then by the requested name, then by the property name, down to a data point list
 * that the owner helper extracts. Unknown resources or properties give empty maps.
 */
package com.vmware.statsplatform.persistence.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.StartExample;
import com.vmware.statsplatform.persistence.his.HisResourceData;
import com.vmware.statsplatform.persistence.his.IHistoricalDataService;
import com.vmware.statsplatform.persistence.query.IQueryDataService;
import com.vmware.statsplatform.persistence.query.QueryDataPointList;
import com.vmware.statsplatform.persistence.resource.ResourceKey;
import com.vmware.statsplatform.persistence.resource.ResourceProperty;
import com.vmware.statsplatform.persistence.resource.ResourcePropertyType;
import com.vmware.vcops.platform.common.ObjectType;
import com.vmware.vcops.platform.common.XDBDocumentID;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Property queries of queryDataService over the historical database: values of several resources
 * over a time window, and at one point in time.
 */
public class QueryDataServiceSqlImplTest {

    /**
     * One hour in milliseconds.
     */
    private static final long HOUR = 3600000L;
    /**
     * The one property each version carries, also used as both keys when reading results.
     */
    private static final String OWNER = "config|owner";

    private static IQueryDataService queries;
    private static IHistoricalDataService history;

    @BeforeClass
    public static void start() {
        StartExample.start();
        queries = SpringService.getBean(SpringService.Beans.DataService.QUERY_DATA_SERVICE, IQueryDataService.class);
        history = SpringService.getBean(SpringService.Beans.DataService.HISTORICAL, IHistoricalDataService.class);
    }

    /**
     * Each version uses the document's UUID as the resource name under fixed adapter and kind
     * names, and starts at the given time.
     */
    private static HisResourceData version(XDBDocumentID id, long start, String owner) {
        HisResourceData data = new HisResourceData(id);
        data.setResourceKey(new ResourceKey("QueryTestAdapter", "QueryTestKind", id.getUUID()));
        data.setStartDate(new Date(start));
        data.setResourceProperties(new ArrayList<ResourceProperty>(Collections.singletonList(
                new ResourceProperty(ResourcePropertyType.STRING, OWNER, owner))));
        return data;
    }

    /**
     * Inserts and then updates, so the resource has owner1 from t1 and owner2 from t2; the random
     * UUID keeps resources of different runs apart.
     */
    private static XDBDocumentID resource(long t1, String owner1, long t2, String owner2) {
        XDBDocumentID id = new XDBDocumentID(ObjectType.HISTORICAL_RESOURCE, UUID.randomUUID().toString(),
                100000 + new Random().nextInt(1000000000));
        history.insertResource(version(id, t1, owner1));
        history.updateResource(version(id, t2, owner2));
        return id;
    }

    /**
     * Takes the OWNER entry at both levels of the nested result; it throws NullPointerException if
     * the outer level lacks OWNER.
     */
    private static QueryDataPointList owner(Map<String, Map<String, QueryDataPointList>> properties) {
        return properties.get(OWNER).get(OWNER);
    }

    @Test
    public void propertiesOfSeveralResourcesOverAWindowAndAtAPoint() {
        // Starting five hours back puts both versions, at t1 and t1 + 2 h, in the past and inside
        // the window up to now.
        long t1 = System.currentTimeMillis() - 5 * HOUR;
        long t2 = t1 + 2 * HOUR;
        XDBDocumentID a = resource(t1, "alice", t2, "bob");
        XDBDocumentID b = resource(t1, "carol", t2, "dave");

        Map<XDBDocumentID, Map<String, Map<String, QueryDataPointList>>> all = queries.retrieveProperties(
                Arrays.asList(a, b), Collections.singletonMap(OWNER, (String) null), t1, System.currentTimeMillis());
        assertEquals(2, all.size());
        QueryDataPointList ofA = owner(all.get(a));
        // Both versions come back in time order with their own values.
        assertArrayEquals(new long[] { t1, t2 }, ofA.getTimestamps());
        assertArrayEquals(new String[] { "alice", "bob" }, ofA.getStringValues());
        assertArrayEquals(new String[] { "carol", "dave" }, owner(all.get(b)).getStringValues());

        // one point in time, asked for by property name
        Map<String, Map<String, QueryDataPointList>> atT1 = queries.retrieveResourceProperties(a,
                Collections.singletonMap(OWNER, "plain"), t1 + HOUR, t1 + HOUR);
        // t1 + 1 h lies between the two versions, so the value in force then is the first one,
        // "alice".
        assertArrayEquals(new String[] { "alice" }, owner(atT1).getStringValues());
        // now, when no time is given
        assertArrayEquals(new String[] { "dave" }, owner(queries.retrieveResourceProperties(b,
                Collections.singletonMap(OWNER, (String) null), 0L, 0L)).getStringValues());

        // the ids of the candidates whose current values pass the filter
        List<XDBDocumentID> found = queries.retrieveIdsForPropertyFilter(Arrays.asList(a, b),
                "pi.property_instance_name = 'config|owner' AND hrp.property_value_string = 'dave'");
        // Only b currently has owner "dave", so the filter keeps b alone, which is matched by
        // UUID.
        assertEquals(1, found.size());
        assertEquals(b.getUUID(), found.get(0).getUUID());
    }

    @Test
    public void unknownResourcesAndPropertiesGiveNoEntries() {
        XDBDocumentID unknown = new XDBDocumentID(ObjectType.HISTORICAL_RESOURCE, UUID.randomUUID().toString(), 1);
        // An id that was never inserted gives an empty map, not an error.
        assertTrue(queries.retrieveResourceProperties(unknown, Collections.singletonMap(OWNER, (String) null), 0L, 0L)
                .isEmpty());
        long t1 = System.currentTimeMillis() - 5 * HOUR;
        XDBDocumentID a = resource(t1, "x", t1 + HOUR, "y");
        // A property the resource never had also gives an empty map rather than an entry with an
        // empty list.
        assertTrue(queries.retrieveProperties(Arrays.asList(a), Collections.singletonMap("config|absent", (String) null),
                t1, System.currentTimeMillis()).isEmpty());
    }
}
