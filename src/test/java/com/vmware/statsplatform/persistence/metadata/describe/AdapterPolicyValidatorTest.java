/*
 * Checks that AdapterPolicyValidator prunes the package entries of an adapter kind's
 * out-of-the-box policies in place. The test creates symptom definitions for the VM and Host kinds
 * under a fresh adapter key. It places symptom and problem entries under the package resource kind
 * key of one policy and runs the validator. Then it reads back which entries are left in the same
 * PackageSettings objects. The assertions show validate returning true when entries were removed
 * and false when a run or an empty adapter kind changes nothing. StartExample.start has to run
 * first so that SpringService can supply the symptom definition data service.
 */
package com.vmware.statsplatform.persistence.metadata.describe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.integrien.alive.common.dataobject.vm.VMConstants;
import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.StartExample;
import com.vmware.statsplatform.persistence.impl.SymptomDefinitionDataServiceTest;
import com.vmware.statsplatform.persistence.metadata.AdapterKind;
import com.vmware.statsplatform.persistence.symptomdefinition.ISymptomDefinitionDataService;
import com.vmware.vcops.platform.api.model.policy.ObjectState;
import com.vmware.vcops.platform.api.model.policy.Policy;
import com.vmware.vcops.platform.api.model.policy.PolicyElementBase;
import com.vmware.vcops.platform.api.model.policy.PolicyElementType;
import com.vmware.vcops.platform.api.model.policy.pkg.PackageSettings;
import com.vmware.vcops.platform.api.model.policy.pkg.ProblemData;
import com.vmware.vcops.platform.api.model.policy.pkg.SymptomData;
import com.vmware.vcops.platform.api.model.policy.pkg.symptom.SymptomDoubleThreshold;
import com.vmware.vcops.platform.api.model.policy.pkg.symptom.SymptomStringThreshold;
import com.vmware.vcops.platform.common.ResourceKindKey;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.UUID;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The out-of-the-box policies of an adapter kind lose the package entries that name unknown
 * definitions, definitions of another resource kind, or thresholds of the wrong type.
 */
public class AdapterPolicyValidatorTest {

    @BeforeClass
    public static void start() {
        // Starts the persistence stack once for the whole class, before any bean lookup in the
        // test.
        StartExample.start();
    }

    @Test
    public void invalidPackageEntriesAreRemoved() {
        // A random adapter key keeps symptom definitions left over from other runs or tests out of
        // the check.
        String adapter = "A" + UUID.randomUUID();
        ISymptomDefinitionDataService symptoms = SpringService.getBean(
                SpringService.Beans.DataService.SYMPTOM_DEFINITION, ISymptomDefinitionDataService.class);
        // vmSymptom is the only symptom entry the assertions expect to remain after validation.
        String vmSymptom = symptoms.createSymptomDefinition(
                SymptomDefinitionDataServiceTest.symptom(adapter, "VM", "cpu|usage")).getId();
        // This definition is also of kind VM, but its entry below is given a string threshold, and
        // the assertions expect that entry to be removed.
        String otherVmSymptom = symptoms.createSymptomDefinition(
                SymptomDefinitionDataServiceTest.symptom(adapter, "VM", "mem|usage")).getId();
        // A definition of the Host kind, so its entry under the VM key falls in the
        // another-resource-kind case.
        String hostSymptom = symptoms.createSymptomDefinition(
                SymptomDefinitionDataServiceTest.symptom(adapter, "Host", "cpu|usage")).getId();

        ResourceKindKey vm = new ResourceKindKey(adapter, "VM");
        PackageSettings symptomSettings = new PackageSettings();
        symptomSettings.addOrUpdatePackageEntry(vm, new SymptomData(vmSymptom, ObjectState.MANUAL_ENABLED, true,
                new SymptomDoubleThreshold(80.0)));
        symptomSettings.addOrUpdatePackageEntry(vm, new SymptomData(otherVmSymptom, ObjectState.MANUAL_ENABLED, true,
                new SymptomStringThreshold("high")));
        symptomSettings.addOrUpdatePackageEntry(vm, new SymptomData(hostSymptom, ObjectState.MANUAL_ENABLED, false,
                null));
        // No definition with this id is created, so this entry is the unknown-definition case.
        symptomSettings.addOrUpdatePackageEntry(vm, new SymptomData("SymptomDefinition-none",
                ObjectState.MANUAL_DISABLED, false, null));
        PackageSettings problemSettings = new PackageSettings();
        // The test creates no alert definitions; the assertions expect the first problem entry
        // kept and the "unknown" one removed.
        problemSettings.addOrUpdatePackageEntry(vm, new ProblemData("AlertDefinition-kept", ObjectState.MANUAL_ENABLED,
                ObjectState.MANUAL_DISABLED));
        problemSettings.addOrUpdatePackageEntry(vm, new ProblemData("unknown", ObjectState.MANUAL_ENABLED,
                ObjectState.MANUAL_DISABLED));

        Map<PolicyElementType, PolicyElementBase> packageMap = new HashMap<PolicyElementType, PolicyElementBase>();
        packageMap.put(PolicyElementType.SYMPTOM, symptomSettings);
        packageMap.put(PolicyElementType.PROBLEM, problemSettings);
        Policy policy = new Policy("ootb");
        // The package map is stored under VMConstants.PACKAGE_RESOURCE_KIND_KEY, which is where
        // the entries under test must sit.
        policy.setSettings(new HashMap<ResourceKindKey, Map<PolicyElementType, PolicyElementBase>>(
                Collections.singletonMap(VMConstants.PACKAGE_RESOURCE_KIND_KEY, packageMap)));
        AdapterKind adapterKind = new AdapterKind();
        adapterKind.setKey(adapter);
        // The first policy has no settings at all, so the validator has to pass over a policy
        // without a package map.
        adapterKind.setOotbPolicies(Arrays.asList(new Policy("no package"), policy));

        AdapterPolicyValidator validator = new AdapterPolicyValidator(adapterKind);
        // validate changes symptomSettings and problemSettings themselves, which is why the
        // assertions below read the same objects back.
        assertTrue(validator.validate());
        assertEquals(Collections.singleton(vmSymptom),
                symptomSettings.getSettings().get(vm).getSettings().keySet());
        assertEquals(new HashSet<String>(Collections.singleton("AlertDefinition-kept")),
                problemSettings.getSettings().get(vm).getSettings().keySet());
        // what is left is valid, so a second run changes nothing
        assertFalse(validator.validate());

        // An adapter kind with no key and no policies leaves nothing to remove, so validate
        // answers false.
        assertFalse(new AdapterPolicyValidator(new AdapterKind()).validate());
        try {
            // The constructor rejects a null adapter kind with IllegalArgumentException; any other
            // outcome fails the test.
            new AdapterPolicyValidator(null);
            fail("null adapter kind accepted");
        } catch (IllegalArgumentException expected) {
        }
    }
}
