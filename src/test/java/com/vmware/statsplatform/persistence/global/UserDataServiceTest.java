/*
 * Integration tests of alert definitions in the user data service and of the symptom relationship
 * documents that link each symptom to the definitions using it. The `@BeforeClass` method starts
 * the stack and fetches the two services. Each test then makes symptoms and definitions under a
 * random adapter kind, writes through create, update, delete or save calls, and checks the links
 * by reading the relationship document of each symptom. The tests also cover creation flags,
 * missing or in-use symptoms, and version checks on writes.
 */
package com.vmware.statsplatform.persistence.global;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.integrien.alive.common.adapter3.events.EventConstants;
import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.StartExample;
import com.vmware.statsplatform.persistence.alertdefinition.AlertDefinitionData;
import com.vmware.statsplatform.persistence.exception.GlobalDataVersionMismatchException;
import com.vmware.statsplatform.persistence.exception.SymptomDefInUseException;
import com.vmware.statsplatform.persistence.impl.SymptomDefinitionDataServiceTest;
import com.vmware.statsplatform.persistence.symptomdefinition.ISymptomDefinitionDataService;
import com.vmware.statsplatform.persistence.symptomdefinition.SymptomDefinitionData;
import com.vmware.statsplatform.persistence.symptomdefinition.SymptomRelationship;
import com.vmware.vcops.common.l10n.LocalizedRuntimeException;
import com.vmware.vcops.platform.api.model.alertdefinition.dataobject.AlertDefinition;
import com.vmware.vcops.platform.api.model.alertdefinition.dataobject.AlertState;
import com.vmware.vcops.platform.api.model.alertdefinition.dataobject.SymptomRef;
import com.vmware.vcops.platform.api.model.alertdefinition.dataobject.SymptomSet;
import com.vmware.vcops.platform.api.model.symptomdefinition.Constants;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Alert definitions in the user data service: each one is linked to the relationship documents of
 * its symptoms, updates move those links, deletes remove them, and writes check versions.
 */
public class UserDataServiceTest {

    /**
     * The service under test, shared by all the tests.
     */
    private static IUserDataService userData;
    /**
     * Used to create the symptoms that definitions refer to, and to try deleting or updating them.
     */
    private static ISymptomDefinitionDataService symptoms;

    @BeforeClass
    public static void start() {
        StartExample.start();
        userData = SpringService.getBean(SpringService.Beans.DataService.USER_DATA, IUserDataService.class);
        symptoms = SpringService.getBean(SpringService.Beans.DataService.SYMPTOM_DEFINITION,
                ISymptomDefinitionDataService.class);
    }

    private static String symptom(String adapter) {
        // Creates a stored symptom with the same kind and metric each time, and returns its id.
        return symptoms.createSymptomDefinition(SymptomDefinitionDataServiceTest.symptom(adapter, "VM", "cpu|usage"))
                .getId();
    }

    /** An alert definition with one state made of the given symptoms. */
    public static AlertDefinitionData alert(String id, String adapter, String... symptomIds) {
        AlertDefinitionData a = new AlertDefinitionData(id, adapter, "VM", "cpu alert", "cpu is high", 1, 1, adapter,
                15, 18);
        List<SymptomRef> refs = new ArrayList<SymptomRef>();
        for (String s : symptomIds) {
            refs.add(new SymptomRef(s));
        }
        // Every definition built here has exactly one state, at warning level, whose symptom set
        // holds the given ids in order.
        a.setAlertStates(new HashSet<AlertState>(Collections.singleton(new AlertState(new SymptomSet(refs, 0),
                EventConstants.AlertCriticalityEnum.ALERT_CRITICALITY_LEVEL_WARNING, null, null))));
        return a;
    }

    private static Set<String> problemsOf(String symptomId) {
        // Reads the relationship document of one symptom and returns the ids of the definitions
        // linked to it; it takes the first result, so the document must exist.
        return userData.getSymptomRelationships(Collections.singleton(SymptomRelationship.constructUniqueKey(symptomId)))
                .iterator().next().getProblemIds();
    }

    @Test
    public void alertDefinitionsAreLinkedToTheirSymptomsAndUpdatesMoveTheLinks() {
        String adapter = "A" + UUID.randomUUID();
        // The random adapter kind keeps the counts below limited to definitions made in this test.
        String s1 = symptom(adapter), s2 = symptom(adapter), s3 = symptom(adapter);
        String id = AlertDefinition.constructId(UUID.randomUUID().toString());
        String other = AlertDefinition.constructId(UUID.randomUUID().toString());
        userData.createAlertDefinition(alert(id, adapter, s1, s2));
        userData.createAlertDefinition(alert(other, adapter, s2));

        // id uses s1 and s2, and other uses s2 only, so s1 links {id} and s2 links {id, other}.
        assertEquals(Collections.singleton(id), problemsOf(s1));
        assertEquals(new HashSet<String>(java.util.Arrays.asList(id, other)), problemsOf(s2));
        assertEquals(2, userData.getAlertDefinitionsForAdapter(adapter).size());
        assertEquals(2, userData.getAlertDefinitionByMetadata(Collections.singletonMap("adapterKind", adapter)).size());

        // Moving id from {s1, s2} to {s2, s3} drops its link from s1 and adds one to s3, while s2
        // still links both definitions.
        userData.updateAlertDefinition(alert(id, adapter, s2, s3));
        assertTrue(problemsOf(s1).isEmpty());
        assertEquals(Collections.singleton(id), problemsOf(s3));
        assertEquals(new HashSet<String>(java.util.Arrays.asList(s2, s3)), userData.getAlertDefinition(id).getSymptoms());

        // a symptom that is in use cannot be deleted
        try {
            // s3 is now linked to id, so deleting it is refused.
            symptoms.deleteSymptomDefinition(s3);
            fail("used symptom deleted");
        } catch (SymptomDefInUseException expected) {
        }

        // a hard delete removes the definition and its links; a soft one keeps it marked deleted
        userData.deleteAlertDefinitions(Collections.singleton(userData.getAlertDefinition(id)), false);
        assertNull(userData.getAlertDefinition(id));
        // The hard delete takes id off s2, leaving {other}, and off s3, leaving it empty.
        assertEquals(Collections.singleton(other), problemsOf(s2));
        assertTrue(problemsOf(s3).isEmpty());
        // With `true` the definition stays stored but is marked deleted, and its links are still
        // removed: s2 ends up empty.
        userData.deleteAlertDefinitions(Collections.singleton(userData.getAlertDefinition(other)), true);
        assertEquals(Constants.DefinitionStatusEnum.STATUS_DELETED, userData.getAlertDefinition(other).getStatus());
        assertTrue(problemsOf(s2).isEmpty());
        // Matching on status finds deleted definitions from every test, so the count is restricted
        // to this adapter kind.
        assertEquals(1, userData.getAlertDefinitionByMetadata(Collections.singletonMap("Status", "Deleted")).stream()
                .filter(a -> a.getAdapterKind().equals(adapter)).count());
        // a deleted definition is built again like a new one
        userData.createOrUpdateAlertDefinition(alert(other, adapter, s3), Constants.CreationFlag.CREATE_OR_UPDATE);
        assertEquals(Constants.DefinitionStatusEnum.STATUS_ACTIVE, userData.getAlertDefinition(other).getStatus());
        assertEquals(Collections.singleton(other), problemsOf(s3));
    }

    @Test
    public void creationFlagsAndMissingSymptomsAreChecked() {
        String adapter = "A" + UUID.randomUUID();
        String s1 = symptom(adapter);
        String id = AlertDefinition.constructId(UUID.randomUUID().toString());
        try {
            // This id was never created, so an update is refused.
            userData.updateAlertDefinition(alert(id, adapter, s1));
            fail("unknown alert definition updated");
        } catch (RuntimeException expected) {
        }
        String missing = "SymptomDefinition-" + UUID.randomUUID();
        try {
            userData.createAlertDefinition(alert(id, adapter, s1, missing));
            fail("alert definition with a missing symptom created");
        } catch (RuntimeException expected) {
            // The refusal names the missing symptom id, and the null check after it shows nothing
            // was stored.
            assertTrue(expected.getMessage().contains(missing));
        }
        assertNull(userData.getAlertDefinition(id));

        userData.createAlertDefinition(alert(id, adapter, s1));
        try {
            // A second create with the same id is refused.
            userData.createAlertDefinition(alert(id, adapter, s1));
            fail("duplicate created");
        } catch (LocalizedRuntimeException expected) {
        }
        // skipping leaves the stored definition as it is
        AlertDefinitionData skipped = alert(id, adapter);
        skipped.setDescription("changed");
        userData.createOrUpdateAlertDefinition(skipped, Constants.CreationFlag.CREATE_OR_SKIP);
        assertEquals("cpu is high", userData.getAlertDefinition(id).getDescription());

        // the two wild card kinds only go together
        try {
            // The adapter kind is "ALL" while the resource kind stays "VM", so only one of the two
            // is a wild card and the create is refused.
            userData.createAlertDefinition(alert(AlertDefinition.constructId(UUID.randomUUID().toString()), "ALL", s1));
            fail("half wild card accepted");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void anAlertSavedBeforeItsSymptomIsLinkedWhenTheSymptomArrives() {
        String adapter = "A" + UUID.randomUUID();
        // The symptom is built in memory but not stored yet.
        SymptomDefinitionData later = SymptomDefinitionDataServiceTest.symptom(adapter, "VM", "cpu|usage");
        String id = AlertDefinition.constructId(UUID.randomUUID().toString());
        // With the flags passed here, the definition is stored even though its symptom does not
        // exist yet.
        userData.createOrUpdateAlertDefinition(alert(id, adapter, later.getId()), Constants.CreationFlag.CREATE_ONLY,
                true, false);
        assertEquals(Collections.singleton(later.getId()), userData.getAlertDefinition(id).getSymptoms());
        symptoms.createSymptomDefinition(later);
        // Creating the symptom afterwards adds the link to the definition saved earlier.
        assertEquals(Collections.singleton(id), problemsOf(later.getId()));
    }

    @Test
    public void writesOfAStaleCopyFailTheVersionCheck() {
        String adapter = "A" + UUID.randomUUID();
        String s1 = symptom(adapter);
        String id = AlertDefinition.constructId(UUID.randomUUID().toString());
        userData.createAlertDefinition(alert(id, adapter, s1));
        AlertDefinitionData first = userData.getAlertDefinition(id);
        // Both copies are read at the same stored version.
        AlertDefinitionData second = userData.getAlertDefinition(id);
        Set<SymptomRelationship> none = new HashSet<SymptomRelationship>();

        first.setDescription("first");
        // The first save passes the version check and moves the stored version on, which makes
        // `second` stale.
        userData.saveAlertDefinition(first, none, true);
        second.setDescription("second");
        try {
            userData.saveAlertDefinition(second, none, true);
            fail("stale copy written");
        } catch (GlobalDataVersionMismatchException expected) {
        }
        // With the check off, the stale copy overwrites the stored one.
        userData.saveAlertDefinition(second, none, false);
        assertEquals("second", userData.getAlertDefinition(id).getDescription());
        assertFalse(userData.getAllAlertDefinitions().isEmpty());

        // symptom definitions are written under the same check
        SymptomDefinitionData stale = symptoms.getSymptomDefinition(s1);
        symptoms.updateSymptomDefinition(symptoms.getSymptomDefinition(s1));
        try {
            userData.saveSymptomDefinitions(Collections.singletonMap(stale, userData.getSymptomRelationships(
                    Collections.singleton(SymptomRelationship.constructUniqueKey(s1))).iterator().next()), true);
            fail("stale symptom definition written");
        } catch (GlobalDataVersionMismatchException expected) {
        }
    }
}
