/*
 * Checks the symptom type and symptom data services obtained from SpringService after the shared
 * start. Types are looked up by a classification and subclassification pair and by id. The start
 * seeds a set of types, and the first test adds one with a random classification. Symptoms are
 * found or made from a type id, an attribute string and an attribute id. A separate call makes
 * comparison symptoms, which also carry a target metric key and a second id.
 */
package com.vmware.statsplatform.persistence.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.vmware.statsplatform.persistence.PersistenceService;
import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.StartExample;
import com.vmware.statsplatform.persistence.symptom.ComparisonSymptomData;
import com.vmware.statsplatform.persistence.symptom.ISymptomDataService;
import com.vmware.statsplatform.persistence.symptom.ISymptomTypeDataService;
import com.vmware.statsplatform.persistence.symptom.SymptomData;
import com.vmware.statsplatform.persistence.symptom.SymptomTypeData;
import com.vmware.vcops.platform.common.ObjectType;
import com.vmware.vcops.platform.common.XDBDocumentID;

import java.util.UUID;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Symptom types seeded by the start and added later, and the symptoms made from a type, a
 * resource kind attribute and an attribute id (plus a target metric for comparison symptoms).
 */
public class SymptomDataServiceTest {

    private static ISymptomTypeDataService types;
    private static ISymptomDataService symptoms;

    @BeforeClass
    public static void start() {
        StartExample.start();
        types = SpringService.getBean(SpringService.Beans.DataService.SYMPTOM_TYPE, ISymptomTypeDataService.class);
        symptoms = SpringService.getBean(SpringService.Beans.DataService.SYMPTOM, ISymptomDataService.class);
    }

    @Test
    public void seededAndAddedTypesAreFoundByClassification() {
        // The pair (2, 1) has to resolve to the seeded type with this fixed id, and fetching by
        // that id gives an equal object.
        SymptomTypeData seeded = types.fetchByClassSubclass(2, 1);
        assertEquals("bb330abc-9e56-4ab5-bc49-7a5b2a545561", seeded.getId().getUUID());
        assertEquals(seeded, types.fetchById(seeded.getId()));
        assertTrue(types.getAll().size() >= 51);

        // Math.random() * 1000000 truncates to 0..999999, so the classification falls in
        // 1000..1000999, which makes a clash with an earlier run's added type unlikely.
        int classification = 1000 + (int) (Math.random() * 1000000);
        SymptomTypeData added = new SymptomTypeData();
        added.setClassification(classification);
        added.setSubClassification(7);
        XDBDocumentID id = types.insert(added);
        assertEquals(id, types.fetchByClassSubclass(classification, 7).getId());
        // The subclassification is part of the key: the same classification with 8 finds nothing.
        assertNull(types.fetchByClassSubclass(classification, 8));
        // a second start finds every seeded type and adds none
        types.init();
        assertEquals(seeded.getId(), types.fetchByClassSubclass(2, 1).getId());
    }

    @Test
    public void symptomsAreMadeOnceAndReadBackById() {
        XDBDocumentID type = types.fetchByClassSubclass(1, 1).getId();
        // A random attribute string per run means findSymptom has to make new symptoms rather than
        // find earlier ones.
        String rka = "VM/" + UUID.randomUUID() + "#cpu";
        // Same type and attribute string with ids 5 and 6 give two distinct symptoms.
        SymptomData cpu = symptoms.findSymptom(type, rka, 5);
        SymptomData mem = symptoms.findSymptom(type, rka, 6);
        assertNotEquals(cpu.getId(), mem.getId());
        // The generated id contains the attribute string with '/' and '#' turned into '_'.
        assertTrue(cpu.getId().getUUID().contains(rka.replace('/', '_').replace('#', '_')));
        // Repeating the call with the same arguments returns the very same instance (assertSame),
        // not just an equal one.
        assertSame(cpu, symptoms.findSymptom(type, rka, 5));
        assertEquals(1, types.fetchById(cpu.getSymptomTypeID()).getClassification());
        assertEquals(cpu.getSymptomType(), types.fetchByClassSubclass(1, 1));

        // With target "mem|usage" and 9 added, the comparison symptom gets an id apart from the
        // plain one for the same type, string and 5. Read back by id, it is still a
        // ComparisonSymptomData holding its target key.
        ComparisonSymptomData compared = (ComparisonSymptomData) symptoms.findComparisonSymptom(type, rka, 5, "mem|usage", 9);
        assertNotEquals(cpu.getId(), compared.getId());
        assertEquals("mem|usage", ((ComparisonSymptomData) symptoms.fetchById(compared.getId())).getTargetMetricKey());

        // a symptom with an id is stored as given; an unknown id finds nothing
        SymptomData given = new SymptomData();
        given.setSymptomTypeID(type);
        given.setId(PersistenceService.createXDBDocumentID(ObjectType.SYMPTOM, UUID.randomUUID().toString()));
        // insert returns the id that was already set on the object.
        assertEquals(given.getId(), symptoms.insert(given));
        assertEquals(given.getId(), symptoms.findSymptomById(given.getId().getUUID()).getId());
        assertNull(symptoms.findSymptomById(UUID.randomUUID().toString()));
        // The four symptoms made in this test alone (cpu, mem, compared and given) account for the
        // lower bound.
        assertTrue(symptoms.getAll().size() >= 4);
    }
}
