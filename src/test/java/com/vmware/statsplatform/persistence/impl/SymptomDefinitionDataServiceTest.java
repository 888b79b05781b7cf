/*
 * Exercises the symptom definition data service: creating definitions, reading them back by id,
 * resource kind, badge and adapter, updating them under version and creation-flag rules, and
 * deleting them in two steps. The public symptom helper is also used by other tests. It builds a
 * definition with a fresh id and one warning state that holds a single threshold condition on the
 * given metric. The private overload reuses an existing id, which is how these tests provoke
 * duplicates and updates. Each test uses an adapter kind of "A" plus a random UUID, so lookups by
 * adapter or resource kind see only its own definitions.
 */
package com.vmware.statsplatform.persistence.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.integrien.alive.common.adapter3.MetricKey;
import com.integrien.alive.common.adapter3.events.EventConstants;
import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.StartExample;
import com.vmware.statsplatform.persistence.global.IUserDataService;
import com.vmware.statsplatform.persistence.symptomdefinition.ISymptomDefinitionDataService;
import com.vmware.statsplatform.persistence.symptomdefinition.SymptomDefinitionData;
import com.vmware.statsplatform.persistence.symptomdefinition.SymptomRelationship;
import com.vmware.vcops.alerts.badges.Badge;
import com.vmware.vcops.common.l10n.LocalizedRuntimeException;
import com.vmware.vcops.platform.api.model.symptomdefinition.Constants;
import com.vmware.vcops.platform.api.model.symptomdefinition.HTCondition;
import com.vmware.vcops.platform.api.model.symptomdefinition.SymptomDefinition;
import com.vmware.vcops.platform.api.model.symptomdefinition.SymptomState;
import com.vmware.vcops.platform.common.ResourceKindKey;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.UUID;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Symptom definitions kept by the user data service: create, read by id and by resource kind,
 * update with its flags, delete only when no alert definition uses them.
 */
public class SymptomDefinitionDataServiceTest {

    private static ISymptomDefinitionDataService symptoms;

    @BeforeClass
    public static void start() {
        StartExample.start();
        symptoms = SpringService.getBean(SpringService.Beans.DataService.SYMPTOM_DEFINITION,
                ISymptomDefinitionDataService.class);
    }

    /** A symptom definition with one static threshold on the given metric. */
    public static SymptomDefinitionData symptom(String adapterKind, String resourceKind, String metric) {
        // The id comes from SymptomDefinition.constructId applied to a random UUID, so each call
        // yields a definition no earlier create has used.
        return symptom(SymptomDefinition.constructId(UUID.randomUUID().toString()), adapterKind, resourceKind, metric);
    }

    private static SymptomDefinitionData symptom(String id, String adapterKind, String resourceKind, String metric) {
        SymptomDefinitionData d = new SymptomDefinitionData(id, adapterKind, resourceKind, 1, 2, adapterKind, "cpu high");
        // The metric string is parsed into a MetricKey, which is why the tests can compare
        // getMetricKey().toString() against strings such as "cpu|usage".
        HTCondition condition = new HTCondition(1, MetricKey.parseMetricKey(metric), false, 90.0, null,
                Constants.ValueTypeEnum.NUMERIC);
        // The single state is wrapped in a mutable HashSet holding one SymptomState at warning
        // criticality.
        d.setSymptomStates(new HashSet<SymptomState>(Collections.singleton(
                new SymptomState(EventConstants.AlertCriticalityEnum.ALERT_CRITICALITY_LEVEL_WARNING, condition))));
        return d;
    }

    @Test
    public void definitionsAreStoredAndFoundByIdAndResourceKind() {
        String adapter = "A" + UUID.randomUUID();
        SymptomDefinitionData cpu = symptom(adapter, "VM", "cpu|usage");
        SymptomDefinitionData badge = symptom(adapter, "Host", "badge|workload");
        // Both definitions are stored in one batch call.
        symptoms.createSymptomDefinitions(new HashSet<SymptomDefinitionData>(Arrays.asList(cpu, badge)));

        SymptomDefinitionData read = symptoms.getSymptomDefinition(cpu.getId());
        assertEquals("cpu|usage", read.getMetricKey().toString());
        // The unknown id "none" is skipped, so three ids give two definitions.
        assertEquals(2, symptoms.getSymptomDefinitions(Arrays.asList(cpu.getId(), badge.getId(), "none")).size());
        // The VM lookup returns cpu only. The Host definition of the same adapter is left out.
        assertEquals(Collections.singleton(cpu), new HashSet<SymptomDefinitionData>(symptoms.getSymptomDefinitions(
                Collections.singleton(new ResourceKindKey(adapter, "VM")), false)));
        // The Host definition built on "badge|workload" is the one returned for Badge.WORKLOAD on
        // that adapter and kind.
        assertEquals(Collections.singletonList(badge),
                symptoms.getSymptomDefinitionsForBadge(adapter, "Host", Badge.WORKLOAD));
        // Both definitions share the adapter kind, so the adapter lookup finds both.
        assertEquals(2, symptoms.getSymptomDefinitionsForAdapter(adapter).size());

        // a second create of the same id is refused; an update takes the stored version over
        try {
            // Reusing cpu's id on create fails with LocalizedRuntimeException, even with a
            // different metric.
            symptoms.createSymptomDefinition(symptom(cpu.getId(), adapter, "VM", "mem|usage"));
            fail("duplicate created");
        } catch (LocalizedRuntimeException expected) {
        }
        // changed is built from scratch, not read back, yet the update is accepted. The stored
        // version rises by one from what was read, for example from v to v + 1.
        SymptomDefinitionData changed = symptom(cpu.getId(), adapter, "VM", "mem|usage");
        symptoms.updateSymptomDefinition(changed);
        SymptomDefinitionData updated = symptoms.getSymptomDefinition(cpu.getId());
        assertEquals("mem|usage", updated.getMetricKey().toString());
        assertEquals(read.getVersion() + 1, updated.getVersion());

        // the skip flag hands back the stored copy and writes nothing
        SymptomDefinitionData skipped = symptoms.createOrUpdateSymptomDefinition(
                symptom(cpu.getId(), adapter, "VM", "disk|usage"), Constants.CreationFlag.CREATE_OR_SKIP);
        // The metric is still "mem|usage" from the update, not the "disk|usage" passed in.
        assertEquals("mem|usage", skipped.getMetricKey().toString());
    }

    @Test
    public void updatesOfUnknownOrUserModifiedDefinitionsAreRefused() {
        String adapter = "A" + UUID.randomUUID();
        try {
            // The helper's fresh id was never created, so the update fails with some
            // RuntimeException.
            symptoms.updateSymptomDefinition(symptom(adapter, "VM", "cpu|usage"));
            fail("unknown definition updated");
        } catch (RuntimeException expected) {
        }
        SymptomDefinitionData d = symptom(adapter, "VM", "cpu|usage");
        // The definition is flagged as modified by the user before it is created, which makes
        // UPDATE_IF_NOT_DIRTY refuse to overwrite it below.
        d.setModifiedByUser(true);
        symptoms.createSymptomDefinition(d);
        try {
            symptoms.createOrUpdateSymptomDefinition(symptom(d.getId(), adapter, "VM", "x|y"),
                    Constants.CreationFlag.UPDATE_IF_NOT_DIRTY);
            fail("user modified definition updated");
        } catch (RuntimeException expected) {
        }
        // a wild card adapter kind needs the wild card resource kind too
        try {
            // "ALL" as the adapter kind paired with "VM" must raise IllegalArgumentException.
            symptoms.createSymptomDefinition(symptom("ALL", "VM", "cpu|usage"));
            fail("half wild card accepted");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void deleteMarksOrRemovesTheDefinitionAndItsRelationship() {
        // Freshly created and referenced by no alert definition, so the delete is allowed.
        SymptomDefinitionData free = symptoms.createSymptomDefinition(symptom("A" + UUID.randomUUID(), "VM", "x|y"));
        // The single-argument delete returns the definition marked STATUS_DELETED, and it can
        // still be read with that status.
        assertEquals(Constants.DefinitionStatusEnum.STATUS_DELETED, symptoms.deleteSymptomDefinition(free.getId())
                .getStatus());
        assertEquals(Constants.DefinitionStatusEnum.STATUS_DELETED,
                symptoms.getSymptomDefinition(free.getId()).getStatus());
        // Passing false removes it for good: reading gives null, and another delete returns null.
        symptoms.deleteSymptomDefinition(free.getId(), false);
        assertNull(symptoms.getSymptomDefinition(free.getId()));
        assertNull(symptoms.deleteSymptomDefinition(free.getId()));
        IUserDataService userData = SpringService.getBean(SpringService.Beans.DataService.USER_DATA,
                IUserDataService.class);
        // The relationship entry keyed by constructUniqueKey of the id is gone as well.
        assertTrue(userData.getSymptomRelationships(
                Collections.singleton(SymptomRelationship.constructUniqueKey(free.getId()))).isEmpty());
    }
}
