/*
 * Exercises the alarm data service directly and through the alarm sharding client bean. The main
 * scenario inserts, fetches, queries, ranks, cancels and deletes alarms, with its assertions
 * tracing a fixed set of start times. Resources come from ShardResources.create, and their ids are
 * what requests are routed by. The alarm helper builds alarms with cancel time 0, and
 * getAllActiveAlarms reports them until cancelAlarms is called. The other tests cover unknown
 * resources, empty lists, an unknown metric key, an alarm that cannot be routed, and an update
 * failure reported back from the shard.
 */
package com.vmware.statsplatform.persistence.sharding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.integrien.alive.common.adapter3.events.EventConstants.AlertCriticalityEnum;
import com.integrien.alive.common.util.Pair;
import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.SpringService.Beans.DataService;
import com.vmware.statsplatform.persistence.StartExample;
import com.vmware.statsplatform.persistence.alarm.AlarmData;
import com.vmware.statsplatform.persistence.alarm.AlarmSearchResult;
import com.vmware.statsplatform.persistence.alarm.IAlarmDataService;
import com.vmware.statsplatform.persistence.impl.SimpleAlarmFilter;
import com.vmware.statsplatform.persistence.impl.SimpleAlarmQueryField;
import com.vmware.statsplatform.persistence.impl.SimpleAlarmQuerySpec;
import com.vmware.statsplatform.persistence.impl.SimpleAlarmSortCriteria;
import com.vmware.statsplatform.persistence.impl.SimpleAlarmSortField;
import com.vmware.vcops.platform.api.model.alarm.ResourceAlarmCount;
import com.vmware.vcops.platform.api.model.alarm.query.QueryCompareOperator;
import com.vmware.vcops.platform.common.XDBDocumentID;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The alarm jobs, run through alarmShardingClient, which reaches alarmDataService through the Geode
 * function executor and the shard server of this member.
 */
public class AlarmDataTest {

    @BeforeClass
    public static void start() {
        StartExample.start();
    }

    private static IAlarmDataService bean(DataService name) {
        return SpringService.getBean(name, IAlarmDataService.class);
    }

    /**
     * Update time equals start time and cancel time is 0; the message info works as a label to
     * tell alarms apart in the assertions.
     */
    private static AlarmData alarm(XDBDocumentID resource, long start, AlertCriticalityEnum level, String info) {
        AlarmData alarm = new AlarmData();
        alarm.setResourceId(resource);
        alarm.setStartTimeUTC(start);
        alarm.setUpdateTimeUTC(start);
        alarm.setCancelTimeUTC(0L);
        alarm.setAlarmLevel(level);
        alarm.setMessageInfo(info);
        return alarm;
    }

    /**
     * Keeps the input order, so ordered queries can be compared as lists.
     */
    private static List<String> infos(List<AlarmData> alarms) {
        List<String> infos = new ArrayList<String>();
        for (AlarmData alarm : alarms) {
            infos.add(alarm.getMessageInfo());
        }
        return infos;
    }

    private static void insertQueryCancelAndDelete(IAlarmDataService alarms) {
        // Two resources; r0 is the internal id of the first, which the batch insert below takes.
        List<XDBDocumentID> res = ShardResources.create(2);
        int r0 = res.get(0).getInternalId();
        List<Integer> both = Arrays.asList(r0, res.get(1).getInternalId());
        // Start times a minute in the past, one second apart: a1 at t, a2 at t+1000, a3 at t+2000,
        // b1 at t+3000, so sorting by start_time is deterministic.
        long t = System.currentTimeMillis() - 60000;
        AlarmData a1 = alarm(res.get(0), t, AlertCriticalityEnum.ALERT_CRITICALITY_LEVEL_CRITICAL, "a1");
        XDBDocumentID id1 = alarms.insert(a1);
        // The batch insert returns one id per alarm inserted.
        assertEquals(2, alarms.insert(r0, Arrays.asList(
                alarm(res.get(0), t + 1000, AlertCriticalityEnum.ALERT_CRITICALITY_LEVEL_WARNING, "a2"),
                alarm(res.get(0), t + 2000, AlertCriticalityEnum.ALERT_CRITICALITY_LEVEL_WARNING, "a3"))).size());
        alarms.insert(alarm(res.get(1), t + 3000, AlertCriticalityEnum.ALERT_CRITICALITY_LEVEL_CRITICAL, "b1"));
        assertEquals("a1", alarms.fetchById(id1).getMessageInfo());
        // All four alarms are active on the two resources before any cancel.
        assertEquals(set("a1", "a2", "a3", "b1"), new HashSet<String>(infos(alarms.getAllActiveAlarms(both, null))));

        // the two latest alarms of resource 0; then the critical ones of both resources
        AlarmSearchResult page = alarms.queryAlarms(new SimpleAlarmQuerySpec(uuids(res.subList(0, 1)), null,
                new SimpleAlarmSortCriteria(SimpleAlarmSortField.start_time, false), new Pair<Integer, Integer>(1, 2), true));
        // Sorted by start_time descending with the page pair (1, 2), resource 0 yields a3 then a2.
        // allAlarmsCount still counts all three of its alarms.
        assertEquals(Arrays.asList("a3", "a2"), infos(page.alarms));
        assertEquals(Integer.valueOf(3), page.allAlarmsCount);
        // Only a1 and b1 are critical; with an ascending start_time sort they come back as a1 (t)
        // then b1 (t+3000).
        List filters = Collections.singletonList(new SimpleAlarmFilter(SimpleAlarmQueryField.alarmLevel,
                QueryCompareOperator.EQ, Collections.singletonList(AlertCriticalityEnum.ALERT_CRITICALITY_LEVEL_CRITICAL)));
        assertEquals(Arrays.asList("a1", "b1"), infos(alarms.queryAlarms(new SimpleAlarmQuerySpec(uuids(res), filters,
                new SimpleAlarmSortCriteria(SimpleAlarmSortField.start_time, true), null, true)).alarms));
        // Top 1 by active alarms: resource 0 has 3 against 1 for resource 1.
        List<ResourceAlarmCount> top = alarms.getTopNResourcesForActiveAlarms(both, 1);
        assertEquals(Collections.singletonList(new ResourceAlarmCount(UUID.fromString(res.get(0).getUUID()), 3)), top);

        // The cancel time lies a second in the past, so the later calls that pass cancel + 1 cover
        // it.
        long cancel = System.currentTimeMillis() - 1000;
        // The cancel info carries the resource's internal id, the alarm uuid and a message; the
        // canceled alarm is later found under that message.
        alarms.cancelAlarms(cancel, Collections.singletonList(new AlarmCancelInfo(r0, id1.getUUID(), "a1 gone")));
        assertEquals(set("a2", "a3", "b1"), new HashSet<String>(infos(alarms.getAllActiveAlarms(both, null))));
        // 3 counts a2, a3 and b1 after a1 was canceled.
        assertEquals(Integer.valueOf(3), alarms.getActiveAlarmCount(both));
        assertTrue(infos(alarms.getCanceledAlarms(cancel + 1)).contains("a1 gone"));
        // Deleting canceled alarms removes a1, so fetching it by id then returns null.
        assertTrue(alarms.deleteCanceledAlarms(cancel + 1) >= 1);
        assertNull(alarms.fetchById(id1));
    }

    private static List<UUID> uuids(List<XDBDocumentID> ids) {
        List<UUID> uuids = new ArrayList<UUID>();
        for (XDBDocumentID id : ids) {
            uuids.add(UUID.fromString(id.getUUID()));
        }
        return uuids;
    }

    private static Set<String> set(String... values) {
        return new HashSet<String>(Arrays.asList(values));
    }

    @Test
    public void alarmsThroughTheShardingClient() {
        insertQueryCancelAndDelete(bean(DataService.ALARM_SHARDING_CLIENT));
    }

    @Test
    public void unknownResourcesAndEmptyInputFindNothing() {
        // This shorter constructor takes only the uuids and a null filter list.
        AlarmSearchResult none = bean(DataService.ALARM).queryAlarms(
                new SimpleAlarmQuerySpec(Collections.singletonList(UUID.randomUUID()), null));
        assertTrue(none.alarms.isEmpty());
        assertEquals(Integer.valueOf(0), none.allAlarmsCount);
        // For an empty list the data service returns null, while the sharding client returns an
        // empty list.
        assertNull(bean(DataService.ALARM).insert(1, Collections.<AlarmData> emptyList()));
        assertTrue(bean(DataService.ALARM_SHARDING_CLIENT).insert(1, Collections.<AlarmData> emptyList()).isEmpty());
    }

    @Test
    public void anUnknownMetricKeyFindsNoAlarms() {
        List<XDBDocumentID> res = ShardResources.create(1);
        // The only alarm on this resource, so any match could only come from the metric key
        // filter, which names a random key.
        bean(DataService.ALARM).insert(alarm(res.get(0), System.currentTimeMillis() - 60000,
                AlertCriticalityEnum.ALERT_CRITICALITY_LEVEL_WARNING, "a1"));
        List filters = Collections.singletonList(new SimpleAlarmFilter(SimpleAlarmQueryField.metric_key,
                QueryCompareOperator.EQ, Collections.singletonList("cpu|unknown-" + UUID.randomUUID())));
        AlarmSearchResult none = bean(DataService.ALARM).queryAlarms(new SimpleAlarmQuerySpec(uuids(res), filters,
                new SimpleAlarmSortCriteria(SimpleAlarmSortField.start_time, true), null, true));
        assertTrue(none.alarms.isEmpty());
        assertEquals(Integer.valueOf(0), none.allAlarmsCount);
    }

    @Test
    public void unroutableAlarmIsNotSentAndShardFailureIsReported() {
        IAlarmDataService client = bean(DataService.ALARM_SHARDING_CLIENT);
        // A bare XDBDocumentID gives the client nothing to route by: insert returns null and never
        // assigns an id to the alarm.
        AlarmData noResource = alarm(new XDBDocumentID(), 1L, AlertCriticalityEnum.ALERT_CRITICALITY_LEVEL_INFO, "lost");
        assertNull(client.insert(noResource));
        assertNull(noResource.getId());
        // the data service fails on an alarm without id; the failure comes back from the shard
        try {
            // The helper never sets an id. The shard's data service fails on the update, and the
            // client reports it as a RuntimeException with the message "Update fails on all
            // shards".
            client.update(alarm(ShardResources.create(1).get(0), 1L, AlertCriticalityEnum.ALERT_CRITICALITY_LEVEL_INFO, "x"));
            fail("update of an alarm without id succeeded");
        } catch (RuntimeException e) {
            assertEquals("Update fails on all shards", e.getMessage());
        }
    }
}
