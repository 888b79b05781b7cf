/*
 * Drives the recommendation data service against a started persistence layer; the bean is looked
 * up once in start and shared by both tests. Each test builds its own recommendations under a
 * random adapter name, so adapter-scoped counts see only its rows. The first test walks one
 * recommendation through every creation flag, checking which calls write, which throw and which
 * leave the stored row alone. The second ties one recommendation to an alert definition and checks
 * that a plain delete keeps it while the forced form removes it and empties the alert's
 * recommendations. recommendation and copy build the inputs, and copy reuses an id so calls hit
 * the stored row.
 */
package com.vmware.statsplatform.persistence.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.StartExample;
import com.vmware.statsplatform.persistence.alertdefinition.AlertDefinitionData;
import com.vmware.statsplatform.persistence.exception.DefinitionModifiedException;
import com.vmware.statsplatform.persistence.exception.GlobalDataVersionMismatchException;
import com.vmware.statsplatform.persistence.exception.RecommendationsInUseException;
import com.vmware.statsplatform.persistence.global.IUserDataService;
import com.vmware.statsplatform.persistence.global.UserDataServiceTest;
import com.vmware.statsplatform.persistence.recommendation.IRecommendationDataService;
import com.vmware.statsplatform.persistence.recommendation.RecommendationKVData;
import com.vmware.statsplatform.persistence.recommendation.RecommendedActionData;
import com.vmware.statsplatform.persistence.symptomdefinition.ISymptomDefinitionDataService;
import com.vmware.vcops.common.l10n.LocalizedRuntimeException;
import com.vmware.vcops.platform.api.model.alertdefinition.dataobject.AlertDefinition;
import com.vmware.vcops.platform.api.model.symptomdefinition.Constants;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Recommendations with their creation modes, the version check of a plain update, and deletes
 * that respect the alert definitions referring to them.
 */
public class RecommendationDataServiceTest {

    /**
     * Set once in start before any test runs and read by both tests.
     */
    private static IRecommendationDataService recommendations;

    @BeforeClass
    public static void start() {
        // Must run before the Spring bean lookup below, which needs the started environment.
        StartExample.start();
        recommendations = SpringService.getBean(SpringService.Beans.DataService.RECOMMENDATION,
                IRecommendationDataService.class);
    }

    /**
     * Builds an unsaved recommendation with a fresh random id, so each call names a new row;
     * withAction attaches an action with method powerOff, which is what places it in
     * getActionableRecommendations in the first test.
     */
    private static RecommendationKVData recommendation(String adapter, String description, boolean withAction) {
        RecommendationKVData r = new RecommendationKVData();
        r.setRecommendationId("Recommendation-df-" + UUID.randomUUID());
        r.setDescription(description);
        r.setAdapterSource(adapter);
        if (withAction) {
            RecommendedActionData action = new RecommendedActionData();
            action.setMethodName("powerOff");
            r.setAction(action);
        }
        return r;
    }

    /**
     * Same id and adapter as r but a new description, no action and none of the stored row's
     * version; the first test relies on all three: the stale UPDATE_ONLY fails, and
     * CREATE_OR_UPDATE drops the action.
     */
    private static RecommendationKVData copy(RecommendationKVData r, String description) {
        RecommendationKVData c = recommendation(r.getAdapterSource(), description, false);
        c.setRecommendationId(r.getRecommendationId());
        return c;
    }

    @Test
    public void creationModesDecideWhatIsWritten() {
        // A random adapter name keeps getRecommendationsForAdapter to the two rows made here, so
        // the count of 2 holds whatever else is stored.
        String adapter = "A" + UUID.randomUUID();
        RecommendationKVData act = recommendation(adapter, "power it off", true);
        RecommendationKVData read = recommendation(adapter, "read the manual", false);
        recommendations.createOrUpdateRecommendation(act, Constants.CreationFlag.CREATE_ONLY);
        recommendations.createOrUpdateRecommendation(read, Constants.CreationFlag.CREATE_ONLY);

        assertEquals("power it off", recommendations.getRecommendation(act.getRecommendationId()).getDescription());
        assertEquals(2, recommendations.getRecommendationsForAdapter(adapter).size());
        Set<String> actionable = new HashSet<String>();
        // The actionable list spans every adapter, so only membership of the two ids is checked,
        // never its size.
        for (RecommendationKVData r : recommendations.getActionableRecommendations()) {
            actionable.add(r.getRecommendationId());
        }
        assertTrue(actionable.contains(act.getRecommendationId()));
        assertFalse(actionable.contains(read.getRecommendationId()));

        try {
            // CREATE_ONLY on an id that is already stored is expected to throw instead of
            // overwriting.
            recommendations.createOrUpdateRecommendation(copy(act, "again"), Constants.CreationFlag.CREATE_ONLY);
            fail("duplicate created");
        } catch (LocalizedRuntimeException expected) {
        }
        try {
            // UPDATE_ONLY on a freshly generated id that was never stored is expected to throw.
            recommendations.createOrUpdateRecommendation(recommendation(adapter, "new", false),
                    Constants.CreationFlag.UPDATE_ONLY);
            fail("unknown recommendation updated");
        } catch (LocalizedRuntimeException expected) {
        }
        // CREATE_OR_SKIP on a stored id must leave it untouched, which the next line checks by
        // reading the original description back.
        recommendations.createOrUpdateRecommendation(copy(act, "skipped"), Constants.CreationFlag.CREATE_OR_SKIP);
        assertEquals("power it off", recommendations.getRecommendation(act.getRecommendationId()).getDescription());

        // a fresh copy carries no version: a plain update fails the check, create-or-update takes
        // the stored version over
        try {
            recommendations.createOrUpdateRecommendation(copy(act, "stale"), Constants.CreationFlag.UPDATE_ONLY);
            fail("stale copy written");
        } catch (GlobalDataVersionMismatchException expected) {
        }
        // This copy has no action, so the stored row loses its action as well, as the asserts
        // below check.
        recommendations.createOrUpdateRecommendation(copy(act, "no action now"),
                Constants.CreationFlag.CREATE_OR_UPDATE);
        RecommendationKVData updated = recommendations.getRecommendation(act.getRecommendationId());
        assertEquals("no action now", updated.getDescription());
        assertNull(updated.getAction());
        // Once the action is gone, the ActionStatus/ActionExist metadata query must not return
        // this id; filtering by id keeps other stored rows out of the count.
        assertEquals(0, recommendations.getRecommendationsByMetadata("ActionStatus", "ActionExist").stream()
                .filter(r -> r.getRecommendationId().equals(act.getRecommendationId())).count());

        // an adapter's recommendation changed by the user is kept when the adapter updates it
        updated.setModifiedByUser(true);
        // updated was read from the store, so it carries the current version and passes the check
        // that the fresh copy failed.
        recommendations.createOrUpdateRecommendation(updated, Constants.CreationFlag.UPDATE_ONLY);
        try {
            // Even with an up-to-date version, UPDATE_IF_NOT_DIRTY is expected to refuse a row
            // whose modifiedByUser flag is set.
            recommendations.createOrUpdateRecommendation(recommendations.getRecommendation(act.getRecommendationId()),
                    Constants.CreationFlag.UPDATE_IF_NOT_DIRTY);
            fail("user modified recommendation updated");
        } catch (DefinitionModifiedException expected) {
        }
    }

    @Test
    public void recommendationsInUseAreKeptUnlessForced() {
        String adapter = "A" + UUID.randomUUID();
        RecommendationKVData used = recommendation(adapter, "used", false);
        RecommendationKVData free = recommendation(adapter, "free", false);
        recommendations.createOrUpdateRecommendation(used, Constants.CreationFlag.CREATE_ONLY);
        recommendations.createOrUpdateRecommendation(free, Constants.CreationFlag.CREATE_ONLY);

        // Builds a symptom definition and then an alert definition whose first alert state gives
        // used priority 1; free is never referenced by anything.
        ISymptomDefinitionDataService symptoms = SpringService.getBean(
                SpringService.Beans.DataService.SYMPTOM_DEFINITION, ISymptomDefinitionDataService.class);
        String symptom = symptoms.createSymptomDefinition(
                SymptomDefinitionDataServiceTest.symptom(adapter, "VM", "cpu|usage")).getId();
        String alertId = AlertDefinition.constructId(UUID.randomUUID().toString());
        AlertDefinitionData alert = UserDataServiceTest.alert(alertId, adapter, symptom);
        alert.getAlertStates().iterator().next().setRecommendationPriorityMap(
                Collections.singletonMap(used.getRecommendationId(), 1));
        IUserDataService userData = SpringService.getBean(SpringService.Beans.DataService.USER_DATA,
                IUserDataService.class);
        userData.createAlertDefinition(alert);

        Set<String> ids = new HashSet<String>(Arrays.asList(used.getRecommendationId(), free.getRecommendationId()));
        try {
            // With both booleans false the call throws because used is referenced, yet the asserts
            // below show free was deleted all the same and only used survived.
            recommendations.deleteRecommendations(ids, false, false);
            fail("recommendation in use deleted");
        } catch (RecommendationsInUseException expected) {
        }
        assertNull(recommendations.getRecommendation(free.getRecommendationId()));
        assertEquals("used", recommendations.getRecommendation(used.getRecommendationId()).getDescription());

        // With the first boolean true, the referenced recommendation is removed and the alert
        // definition is left with no recommendations rather than a dangling id.
        recommendations.deleteRecommendations(new HashSet<String>(Collections.singleton(used.getRecommendationId())),
                true, false);
        assertNull(recommendations.getRecommendation(used.getRecommendationId()));
        assertTrue(userData.getAlertDefinition(alertId).getRecommendations().isEmpty());
    }
}
