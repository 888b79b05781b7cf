/*
 * Builds root causes from symptom groups on fresh shard resources and stores each one behind a
 * real alert, which is inserted first through the alert service. It then checks what the
 * root-cause service returns: fetch by id, symptom totals, the resource ranking and the alert's
 * metric violations. insertAndRank runs this whole path through the sharding client. The second
 * test checks the null refusals of the direct service and the sharding client, and that a second
 * insert for the same alert throws DuplicateKeyException.
 */
package com.vmware.statsplatform.persistence.sharding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.integrien.alive.common.adapter3.events.EventConstants.AlertCriticalityEnum;
import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.SpringService.Beans.DataService;
import com.vmware.statsplatform.persistence.StartExample;
import com.vmware.statsplatform.persistence.alert.AlertData;
import com.vmware.statsplatform.persistence.alert.IAlertDataService;
import com.vmware.statsplatform.persistence.alert.MetricViolationData;
import com.vmware.statsplatform.persistence.rootcause.IRootCauseDataService;
import com.vmware.statsplatform.persistence.rootcause.RootCauseData;
import com.vmware.statsplatform.persistence.rootcause.RootCauseItem;
import com.vmware.statsplatform.persistence.rootcause.RootCauseItemEntry;
import com.vmware.vcops.platform.api.model.alarm.ResourceRootCause;
import com.vmware.vcops.platform.api.model.alarm.SymptomAffectSize;
import com.vmware.vcops.platform.common.ObjectType;
import com.vmware.vcops.platform.common.XDBDocumentID;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.dao.DuplicateKeyException;

/**
 * The root cause jobs, run through rootCauseShardingClient (which reaches rootCauseDataService
 * through the shard server of this member), with the metric violations that a root cause keeps for
 * its alert.
 */
public class RootCauseDataTest {

    /**
     * Must run before any bean lookup; it starts the services both tests use.
     */
    @BeforeClass
    public static void start() {
        StartExample.start();
    }

    private static IRootCauseDataService bean(DataService name) {
        return SpringService.getBean(name, IRootCauseDataService.class);
    }

    /**
     * symptomAndAffect is read in pairs: a symptom UUID string, then its affect size as a Double.
     * An odd length throws ArrayIndexOutOfBoundsException on the last pair, and a wrong type
     * throws ClassCastException.
     */
    private static RootCauseItem group(XDBDocumentID resource, Object... symptomAndAffect) {
        RootCauseItem item = new RootCauseItem();
        item.setResourceID(resource);
        for (int i = 0; i < symptomAndAffect.length; i += 2) {
            RootCauseItemEntry entry = new RootCauseItemEntry();
            entry.setSymptomID(new XDBDocumentID(ObjectType.SYMPTOM, (String) symptomAndAffect[i], null));
            entry.setAffectSize((Double) symptomAndAffect[i + 1]);
            item.addDatapoint(entry);
        }
        return item;
    }

    /** A root cause, made of the groups, of a stored alert on the resource. */
    private static RootCauseData rootCause(XDBDocumentID resource, long start, RootCauseItem... groups) {
        // The alert is stored first so the root cause refers to an alert id that exists. Each call
        // stores a new alert, so every root cause gets its own alert.
        AlertData alert = AlertDataTest.alert(resource, start, AlertCriticalityEnum.ALERT_CRITICALITY_LEVEL_WARNING, "rc");
        SpringService.getBean(DataService.ALERT, IAlertDataService.class).insert(alert);
        RootCauseData rc = new RootCauseData(start);
        rc.setResourceID(resource);
        rc.setAlertID(alert.getId());
        for (RootCauseItem group : groups) {
            rc.addRootCauseGroup(group);
        }
        return rc;
    }

    private static void insertAndRank(IRootCauseDataService rootCauses) {
        // Two resources: the first is the alerting one, and the second appears only inside groups.
        List<XDBDocumentID> res = ShardResources.create(2);
        List<Integer> first = Collections.singletonList(res.get(0).getInternalId());
        String s1 = UUID.randomUUID().toString();
        String s2 = UUID.randomUUID().toString();
        // One minute back, so both start times, t and t + 1000, lie after the t - 1 bound of the
        // metric query below.
        long t = System.currentTimeMillis() - 60000;
        // rc1 holds s1 with 2.0 and s2 with 1.0 on the first resource, plus s1 with 3.5 on the
        // second resource.
        RootCauseData rc1 = rootCause(res.get(0), t, group(res.get(0), s1, 2.0, s2, 1.0), group(res.get(1), s1, 3.5));
        // These violations carry rc1's alert and the first resource; later the alert service must
        // return them for that alert.
        MetricViolationData violations = new MetricViolationData();
        violations.setAlertID(rc1.getAlertID());
        violations.setAlertingResourceID(res.get(0));
        rc1.setMetricViolationData(violations);
        XDBDocumentID id1 = rootCauses.insert(rc1);
        rootCauses.insert(rootCause(res.get(0), t + 1000, group(res.get(1), s2, 0.5)));
        // The returned id carries the UUID of the root cause's alert.
        assertEquals(rc1.getAlertID().getUUID(), id1.getUUID());
        assertEquals(rc1.getAlertID(), rootCauses.fetchById(id1).getAlertID());

        // s1: 2.0 + 3.5 in one root cause; s2: 1.0 and 0.5 in two
        Map<String, SymptomAffectSize> symptoms = new HashMap<String, SymptomAffectSize>();
        // Scoped to the first resource from just before t, top 5. The second root cause counts
        // too, since its alert is also on the first resource.
        for (SymptomAffectSize symptom : rootCauses.getTopNRootCauseMetric(first, t - 1, null, 5)) {
            symptoms.put(symptom.getSymptomId(), symptom);
        }
        assertEquals(2, symptoms.size());
        // The count of 2 comes from s1's two entries in rc1, one in each group.
        assertEquals(2, symptoms.get(s1).getCount());
        assertEquals(5.5, symptoms.get(s1).getSum(), 1e-9);
        assertEquals(1.5, symptoms.get(s2).getSum(), 1e-9);
        // The second resource appears in a group of both root causes (count 2), while the first
        // appears only in rc1 (count 1). The top 1 is therefore the second resource with 2.
        assertEquals(Collections.singletonList(new ResourceRootCause(res.get(1).getInternalId(), 2)),
                rootCauses.getTopNRootCauseResources(first, null, null, 1));

        // the alert's metric violations are the ones kept with its root cause
        IAlertDataService alerts = SpringService.getBean(DataService.ALERT, IAlertDataService.class);
        // Fetches the stored alert again and asks for its violations; only the first value is
        // checked, so the map must not be empty.
        Map<XDBDocumentID, MetricViolationData> byAlert = alerts.getMetricViolations(alerts.fetchById(rc1.getAlertID()));
        assertEquals(res.get(0), byAlert.values().iterator().next().getAlertingResourceID());

        // delete reports true for an existing root cause, after which fetchById gives null.
        assertTrue(rootCauses.delete(id1));
        assertNull(rootCauses.fetchById(id1));
    }

    @Test
    public void rootCausesThroughTheShardingClient() {
        insertAndRank(bean(DataService.ROOT_CAUSE_SHARDING_CLIENT));
    }

    @Test
    public void rootCauseWithoutAlertOrResourceOrTwiceIsRefused() {
        // The direct service, with no sharding client in front of it.
        IRootCauseDataService service = bean(DataService.ROOT_CAUSE);
        XDBDocumentID resource = ShardResources.create(1).get(0);
        // No alert id is set, so both inserts below are expected to refuse with null.
        RootCauseData noAlert = new RootCauseData(System.currentTimeMillis());
        noAlert.setResourceID(resource);
        assertNull(service.insert(noAlert));
        // With a bare resource id, the sharding client also returns null.
        noAlert.setResourceID(new XDBDocumentID());
        assertNull(bean(DataService.ROOT_CAUSE_SHARDING_CLIENT).insert(noAlert));
        // A top-N of 0 on a resource with no root causes yet gives an empty list.
        assertTrue(service.getTopNRootCauseMetric(Collections.singletonList(resource.getInternalId()), null, null, 0).isEmpty());

        RootCauseData rc = rootCause(resource, System.currentTimeMillis(), group(resource, UUID.randomUUID().toString(), 1.0));
        service.insert(rc);
        // Inserting the same object again, for the same alert, must throw DuplicateKeyException;
        // the catch then confirms the resource still has only one root cause.
        try {
            service.insert(rc);
            fail("a root cause was stored twice for one alert");
        } catch (DuplicateKeyException e) {
            assertEquals(1, service.getByResourceId(resource.getInternalId()).size());
        }
    }
}
