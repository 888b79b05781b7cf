/*
 * Exercises the alert data service directly and through the alert sharding client bean. The alert
 * helper builds open infrastructure alerts whose info, definition id plus "@" plus start time,
 * serves as the label compared in assertions. onResources builds a resourceId filter with an
 * ascending start_time sort, used both for paged queries and as the filter group of group queries.
 * The main scenario inserts three alerts, pages and groups them, then suspends, cancels, counts
 * and deletes. Another test shows an OR filter on the data service returning only alerts of a
 * resource held by this member's shard. The last test covers empty requests and an alert that
 * cannot be routed.
 */
package com.vmware.statsplatform.persistence.sharding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.integrien.alive.common.adapter3.events.EventConstants.AlertCriticalityEnum;
import com.integrien.alive.common.util.CommonConstants.AlertStateEnum;
import com.integrien.alive.common.util.CommonConstants.AlertTypeEnum;
import com.integrien.alive.common.util.CommonConstants.ResourceFlagEnum;
import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.SpringService.Beans.DataService;
import com.vmware.statsplatform.persistence.StartExample;
import com.vmware.statsplatform.persistence.alert.AlertData;
import com.vmware.statsplatform.persistence.alert.AlertGroupData;
import com.vmware.statsplatform.persistence.alert.AlertSearchResult;
import com.vmware.statsplatform.persistence.alert.IAlertDataService;
import com.vmware.statsplatform.persistence.alert.IAlertDataService.AlertsField;
import com.vmware.statsplatform.persistence.resource.IResourceDataService;
import com.vmware.statsplatform.persistence.resource.ResourceData;
import com.vmware.statsplatform.persistence.resource.ResourceIdentifier;
import com.vmware.statsplatform.persistence.resource.ResourceKey;
import com.vmware.vcops.platform.api.model.alarm.query.AlertField;
import com.vmware.vcops.platform.api.model.alarm.query.AlertFilterGroup;
import com.vmware.vcops.platform.api.model.alarm.query.AlertGroupQuerySpec;
import com.vmware.vcops.platform.api.model.alarm.query.AlertQuerySpec;
import com.vmware.vcops.platform.api.model.alarm.query.Filter;
import com.vmware.vcops.platform.api.model.alarm.query.FilterGroup.CompoundOperator;
import com.vmware.vcops.platform.api.model.alarm.query.IFilter;
import com.vmware.vcops.platform.api.model.alarm.query.QueryCompareOperator;
import com.vmware.vcops.platform.api.model.alarm.query.SortCriteria;
import com.vmware.vcops.platform.common.XDBDocumentID;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The alert jobs, run through alertShardingClient, which reaches alertDataService through the shard
 * server of this member.
 */
public class AlertDataTest {

    @BeforeClass
    public static void start() {
        StartExample.start();
    }

    private static IAlertDataService bean(DataService name) {
        return SpringService.getBean(name, IAlertDataService.class);
    }

    /**
     * Update time equals start time and cancel time is 0, with the alert type and open state
     * fixed.
     */
    static AlertData alert(XDBDocumentID resource, long start, AlertCriticalityEnum level, String definition) {
        AlertData alert = new AlertData();
        alert.setResourceID(resource);
        alert.setStartTimeUTC(start);
        alert.setUpdateTimeUTC(start);
        alert.setCancelTimeUTC(0L);
        alert.setAlertLevel(level);
        alert.setType(AlertTypeEnum.ALERT_TYPE_INFRASTRUCTURE);
        alert.setControlState(AlertStateEnum.ALERT_STATE_OPEN);
        alert.setAlertDefinitionId(definition);
        alert.setInfo(definition + "@" + start);
        return alert;
    }

    /** Alerts of the given resources, sorted by start time. */
    private static AlertQuerySpec onResources(List<XDBDocumentID> resources) {
        // The resourceId filter takes uuids, so each XDBDocumentID is converted through its uuid
        // string.
        List<UUID> uuids = new ArrayList<UUID>();
        for (XDBDocumentID id : resources) {
            uuids.add(UUID.fromString(id.getUUID()));
        }
        AlertQuerySpec spec = new AlertQuerySpec(AlertFilterGroup.builder()
                .addFilter(new Filter(AlertField.resourceId, QueryCompareOperator.EQ, uuids)).build());
        spec.setSortCriterias(Collections.singletonList(new SortCriteria(AlertField.start_time, true)));
        return spec;
    }

    private static List<String> infos(List<AlertData> alerts) {
        List<String> infos = new ArrayList<String>();
        for (AlertData alert : alerts) {
            infos.add(alert.getInfo());
        }
        return infos;
    }

    private static void insertQueryGroupCountCancelAndSuspend(IAlertDataService alerts) {
        // Trace: a1 on resource 0 at t, warning, definition def+"a"; a2 on resource 0 at t+1000,
        // critical, def+"a"; b1 on resource 1 at t+2000, info, def+"b".
        List<XDBDocumentID> res = ShardResources.create(2);
        String def = "def-" + UUID.randomUUID();
        long t = System.currentTimeMillis() - 60000;
        AlertData a1 = alert(res.get(0), t, AlertCriticalityEnum.ALERT_CRITICALITY_LEVEL_WARNING, def + "a");
        AlertData a2 = alert(res.get(0), t + 1000, AlertCriticalityEnum.ALERT_CRITICALITY_LEVEL_CRITICAL, def + "a");
        AlertData b1 = alert(res.get(1), t + 2000, AlertCriticalityEnum.ALERT_CRITICALITY_LEVEL_INFO, def + "b");
        alerts.insert(a1);
        // Both a2 and b1 go through the batch insert under resource 0's internal id, even though
        // b1 belongs to resource 1; the call returns two entries.
        assertEquals(2, alerts.insert(res.get(0).getInternalId(), Arrays.asList(a2, b1)).size());
        // a2.getId() is read after the insert, so the insert sets the id on the object passed in.
        assertEquals(a2.getInfo(), alerts.fetchById(a2.getId()).getInfo());

        AlertQuerySpec firstTwo = onResources(res);
        firstTwo.setFrom(0);
        firstTwo.setCount(2);
        // Ascending start_time from 0 with count 2 gives a1 then a2; allAlertsCount ignores paging
        // and counts all 3.
        AlertSearchResult page = alerts.queryAlerts(firstTwo);
        assertEquals(Arrays.asList(a1.getInfo(), a2.getInfo()), infos(page.alerts));
        assertEquals(Integer.valueOf(3), page.allAlertsCount);

        Map<String, AlertGroupData> byDef = new HashMap<String, AlertGroupData>();
        // The group query reuses only the filter group, not the paging. Grouping by definition
        // gives def+"a" with 2 alerts and highest level critical, and def+"b" with 1.
        for (AlertGroupData group : alerts.queryAlertGroups(new AlertGroupQuerySpec(firstTwo.getFilterGroup(),
                AlertGroupQuerySpec.GroupBy.GROUP_BY_ALERT_DEFINITION)).alertGroups) {
            byDef.put(group.getGroupId(), group);
        }
        assertEquals(Integer.valueOf(2), byDef.get(def + "a").getAlertCount());
        assertEquals(AlertCriticalityEnum.ALERT_CRITICALITY_LEVEL_CRITICAL, byDef.get(def + "a").getMaxAlertLevel());
        assertEquals(Integer.valueOf(1), byDef.get(def + "b").getAlertCount());

        // suspend a2 until a minute ago, cancel a1
        a2.setControlState(AlertStateEnum.ALERT_STATE_SUSPENDED);
        // Suspended until t, which is already a minute in the past.
        a2.setSuspendUntilUTC(t);
        alerts.update(a2);
        assertTrue(alerts.cancelAlerts(res.get(0).getInternalId(),
                Collections.singletonList(UUID.fromString(a1.getId().getUUID())), System.currentTimeMillis() - 1000));
        // Across both resources: ACTIVE 2, which is a2 and b1 once a1 is canceled, and SUSPENDED
        // 1, which is a2, so a suspended alert still counts as active.
        Map<AlertsField, Integer> counts = alerts.getAlertCounts(Arrays.asList(res.get(0).getInternalId(),
                res.get(1).getInternalId()), EnumSet.allOf(AlertsField.class));
        assertEquals(Integer.valueOf(2), counts.get(AlertsField.ACTIVE));
        assertEquals(Integer.valueOf(1), counts.get(AlertsField.SUSPENDED));
        // a2's suspend-until time t lies before the bound t + 1.
        assertTrue(infos(alerts.getSuspendedAlerts(t + 1)).contains(a2.getInfo()));
        assertTrue(infos(alerts.getCanceledAlerts(System.currentTimeMillis())).contains(a1.getInfo()));
        // Results are keyed by resource; resource 0 keeps only a2 after a1 was canceled.
        assertEquals(1, alerts.getAllActiveAlerts(res, null).get(res.get(0)).size());
        // delete reports true, and the alert can no longer be fetched.
        assertTrue(alerts.delete(b1.getId()));
        assertNull(alerts.fetchById(b1.getId()));
    }

    @Test
    public void alertsThroughTheShardingClient() {
        insertQueryGroupCountCancelAndSuspend(bean(DataService.ALERT_SHARDING_CLIENT));
    }

    @Test
    public void anOrFilterFindsOnlyAlertsOfTheResourcesThisShardHolds() {
        // The data service itself, not the sharding client.
        IAlertDataService alerts = bean(DataService.ALERT);
        XDBDocumentID held = ShardResources.create(1).get(0);
        // a resource that no shard of this member holds
        ResourceKey key = new ResourceKey("ak-" + UUID.randomUUID(), "Host", "elsewhere");
        key.setResourceIds(Arrays.asList(new ResourceIdentifier("id", "elsewhere", true)));
        ResourceData elsewhere = new ResourceData();
        elsewhere.setResourceKey(key);
        // A plain resource from the resource data service, not from ShardResources, so per the
        // note above no shard of this member holds it.
        elsewhere.setFlag(ResourceFlagEnum.RESOURCE_STATE_NORMAL);
        SpringService.getBean(DataService.RESOURCE, IResourceDataService.class).insertOrUpdate(elsewhere);
        String def = "def-" + UUID.randomUUID();
        long t = System.currentTimeMillis() - 60000;
        AlertData mine = alert(held, t, AlertCriticalityEnum.ALERT_CRITICALITY_LEVEL_WARNING, def);
        alerts.insert(mine);
        alerts.insert(alert(elsewhere.getId(), t, AlertCriticalityEnum.ALERT_CRITICALITY_LEVEL_WARNING, def));
        // The OR matches def or def+"-other"; both inserted alerts use def, yet only the one on
        // the held resource comes back.
        AlertQuerySpec spec = new AlertQuerySpec(new AlertFilterGroup(CompoundOperator.OR, Arrays.<IFilter> asList(
                new Filter(AlertField.alertDefinitionId, QueryCompareOperator.EQ, new String[] { def }),
                new Filter(AlertField.alertDefinitionId, QueryCompareOperator.EQ, new String[] { def + "-other" }))));
        assertEquals(Collections.singletonList(mine.getInfo()), infos(alerts.queryAlerts(spec).alerts));
    }

    @Test
    public void emptyRequestsAndUnroutableAlertsChangeNothing() {
        IAlertDataService client = bean(DataService.ALERT_SHARDING_CLIENT);
        // An empty field set yields an empty count map.
        assertTrue(bean(DataService.ALERT).getAlertCounts(Collections.singletonList(1),
                Collections.<AlertsField> emptySet()).isEmpty());
        // A fresh resource with no alerts produces no criticality groups.
        assertTrue(bean(DataService.ALERT).queryAlertGroups(new AlertGroupQuerySpec(onResources(ShardResources.create(1))
                .getFilterGroup(), AlertGroupQuerySpec.GroupBy.GROUP_BY_CRITICALITY)).alertGroups.isEmpty());
        // The client reports false when the list of alerts to cancel is empty.
        assertFalse(client.cancelAlerts(1, Collections.<UUID> emptyList(), System.currentTimeMillis()));
        // With a bare XDBDocumentID as resource there is nothing to route by, so insert returns
        // null.
        assertNull(client.insert(alert(new XDBDocumentID(), 1L, AlertCriticalityEnum.ALERT_CRITICALITY_LEVEL_INFO, "lost")));
    }
}
