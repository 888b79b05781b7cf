/*
 * Exercises an alert-note service bean looked up from Spring by its DataService key. After the
 * shared start, each test builds notes with the note helper and stores them. It reads them back
 * through notesOf, which queries by alert id and reduces the results to their texts. The add,
 * query and delete scenario runs on the sharding-client bean, against a resource that
 * ShardResources has placed on this shard. The second test checks the null and unroutable cases
 * against both the direct bean and the sharding-client bean.
 */
package com.vmware.statsplatform.persistence.sharding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.SpringService.Beans.DataService;
import com.vmware.statsplatform.persistence.StartExample;
import com.vmware.statsplatform.persistence.alertnote.AlertNoteData;
import com.vmware.statsplatform.persistence.alertnote.IAlertNoteDataService;
import com.vmware.vcops.platform.api.model.alarm.query.AlertNoteField;
import com.vmware.vcops.platform.api.model.alarm.query.AlertNoteFilterGroup;
import com.vmware.vcops.platform.api.model.alarm.query.AlertNoteQuerySpec;
import com.vmware.vcops.platform.api.model.alarm.query.Filter;
import com.vmware.vcops.platform.api.model.alarm.query.QueryCompareOperator;
import com.vmware.vcops.platform.api.model.alarm.query.QueryField;
import com.vmware.vcops.platform.common.ObjectType;
import com.vmware.vcops.platform.common.XDBDocumentID;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The alert note jobs (add, query by alert, delete), run through alertNoteShardingClient, which
 * reaches alertNoteDataService through the shard server of this member.
 */
public class AlertNoteDataTest {

    /**
     * Runs once before any test so that the beans bean() looks up exist; every test in the class
     * depends on it.
     */
    @BeforeClass
    public static void start() {
        StartExample.start();
    }

    /**
     * Fetches the alert-note service registered under the given key; the direct service and the
     * sharding client are both reached through this same interface.
     */
    private static IAlertNoteDataService bean(DataService name) {
        return SpringService.getBean(name, IAlertNoteDataService.class);
    }

    /**
     * Builds an unsaved note on the resource for the alert named by its UUID. The creation time is
     * now and the user id is random, so only the resource, the alert and the text matter to the
     * assertions.
     */
    private static AlertNoteData note(XDBDocumentID resource, UUID alert, String text) {
        AlertNoteData note = new AlertNoteData();
        note.setResourceID(resource);
        note.setAlertID(new XDBDocumentID(ObjectType.ALERT, alert.toString(), null));
        note.setCreationTimeUTC(System.currentTimeMillis());
        note.setUserID(UUID.randomUUID().toString());
        note.setNote(text);
        return note;
    }

    private static Set<String> notesOf(IAlertNoteDataService notes, UUID alert) {
        // A single EQ filter on alertId with one UUID, so only notes filed under that alert match.
        AlertNoteQuerySpec spec = new AlertNoteQuerySpec(AlertNoteFilterGroup.builder().addFilter(new Filter(
                (QueryField) AlertNoteField.alertId, QueryCompareOperator.EQ, Collections.singletonList(alert))).build());
        // A set of texts, so the comparison ignores the order the query returns and merges equal
        // texts.
        Set<String> texts = new HashSet<String>();
        for (AlertNoteData note : notes.queryAlertNotes(spec).alertNotes) {
            texts.add(note.getNote());
        }
        return texts;
    }

    private static void addQueryAndDelete(IAlertNoteDataService notes) {
        // A fresh resource held by this shard; its internal id is passed with each insert below.
        XDBDocumentID resource = ShardResources.create(1).get(0);
        UUID alert = UUID.randomUUID();
        XDBDocumentID first = notes.insertAlertNote(resource.getInternalId(), note(resource, alert, "first"));
        notes.insertAlertNote(resource.getInternalId(), note(resource, alert, "second"));
        // A note of a different alert on the same resource, which the query by alert must leave
        // out.
        notes.insertAlertNote(resource.getInternalId(), note(resource, UUID.randomUUID(), "other alert"));
        // Of the three notes on the resource, only "first" and "second" belong to alert; "other
        // alert" is filtered out.
        assertEquals(new HashSet<String>(Arrays.asList("first", "second")), notesOf(notes, alert));
        assertEquals("first", notes.fetchById(first).getNote());

        // Deletes by the UUID of the id that insert returned. Deleting a random UUID afterwards
        // must not fail or remove anything: the checks below find only "first" gone.
        notes.deleteAlertNote(UUID.fromString(first.getUUID()));
        notes.deleteAlertNote(UUID.randomUUID());
        assertNull(notes.fetchById(first));
        assertEquals(Collections.singleton("second"), notesOf(notes, alert));
    }

    @Test
    public void notesThroughTheShardingClient() {
        addQueryAndDelete(bean(DataService.ALERT_NOTE_SHARDING_CLIENT));
    }

    @Test
    public void noSpecOrUnroutableNoteChangesNothing() {
        // A null query spec yields null rather than an empty result.
        assertNull(bean(DataService.ALERT_NOTE).queryAlertNotes(null));
        // A note whose resource is a bare XDBDocumentID cannot be routed to a shard, so the
        // sharding client's insert returns null.
        assertNull(bean(DataService.ALERT_NOTE_SHARDING_CLIENT).insert(note(new XDBDocumentID(), UUID.randomUUID(), "x")));
        // A random alert has no notes, so the query gives an empty set rather than failing.
        assertTrue(notesOf(bean(DataService.ALERT_NOTE_SHARDING_CLIENT), UUID.randomUUID()).isEmpty());
    }
}
