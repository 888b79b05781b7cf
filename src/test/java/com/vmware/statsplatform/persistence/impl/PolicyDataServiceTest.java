/*
 * Drives the policy data service through create, read, update and delete of two named policies,
 * and through the built-in default policy. Created policies get consecutive priorities, and names
 * must stay unique on both create and update. An update keeps the stored priority, and deleting a
 * policy moves the later one up by one. The conversion to the model object and back is checked on
 * the remaining policy, which is deleted at the end. Names carry a random tag so they do not clash
 * with policies left from other runs.
 */
package com.vmware.statsplatform.persistence.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.StartExample;
import com.vmware.statsplatform.persistence.policy.IPolicyDataService;
import com.vmware.statsplatform.persistence.policy.PolicyConversionUtil;
import com.vmware.statsplatform.persistence.policy.PolicyData;
import com.vmware.vcops.platform.api.model.policy.Policy;
import com.vmware.vcops.platform.common.ResourceKindKey;

import java.util.Arrays;
import java.util.UUID;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Policies: unique names, priorities given in creation order and closed up on delete, the default
 * policy, and the conversion to and from the model object.
 */
public class PolicyDataServiceTest {

    /**
     * Set once in start and shared by both tests.
     */
    private static IPolicyDataService policies;

    @BeforeClass
    public static void start() {
        StartExample.start();
        policies = SpringService.getBean(SpringService.Beans.DataService.POLICY, IPolicyDataService.class);
    }

    /**
     * Sets only a name and a description built from it, so a description read back as "for <name>"
     * shows which policy it came from.
     */
    private static PolicyData policy(String name) {
        PolicyData p = new PolicyData();
        p.setName(name);
        p.setDescription("for " + name);
        return p;
    }

    @Test
    public void policiesGetPrioritiesAndKeepNamesUnique() {
        String tag = UUID.randomUUID().toString();
        UUID first = policies.createPolicy(policy("first " + tag));
        UUID second = policies.createPolicy(policy("second " + tag));
        // Priorities are checked relative to the first policy's, since other policies may already
        // exist.
        int firstPriority = policies.getPolicy(first).getPriority();
        assertEquals(firstPriority + 1, policies.getPolicy(second).getPriority());
        assertTrue(policies.getAllPolicies().containsAll(Arrays.asList(policies.getPolicy(first),
                policies.getPolicy(second))));

        // Three IllegalArgumentException cases follow: a new policy with a taken name, an update
        // that moves a policy onto another's name, and an update of an id that was never created.
        try {
            policies.createPolicy(policy("first " + tag));
            fail("duplicate name created");
        } catch (IllegalArgumentException expected) {
        }
        PolicyData renamed = policy("first " + tag);
        renamed.setId(second);
        try {
            policies.updatePolicy(renamed);
            fail("renamed onto another policy's name");
        } catch (IllegalArgumentException expected) {
        }
        PolicyData unknown = policy("unknown " + tag);
        unknown.setId(UUID.randomUUID());
        try {
            policies.updatePolicy(unknown);
            fail("unknown policy updated");
        } catch (IllegalArgumentException expected) {
        }

        // an update changes the content but keeps the priority
        PolicyData changed = policy("second renamed " + tag);
        changed.setId(second);
        // This priority is dropped by the update; the stored value is checked below.
        changed.setPriority(-5);
        policies.updatePolicy(changed);
        PolicyData stored = policies.getPolicy(second);
        assertEquals("second renamed " + tag, stored.getName());
        assertEquals(firstPriority + 1, stored.getPriority());

        // deleting the first closes the gap
        policies.deletePolicy(first);
        assertNull(policies.getPolicy(first));
        // The second policy moves from firstPriority + 1 to firstPriority, for example from 4 to 3
        // if the first had 3.
        assertEquals(firstPriority, policies.getPolicy(second).getPriority());

        // the model object carries the same identity, name and priority
        Policy model = PolicyConversionUtil.convertToPolicy(policies.getPolicy(second));
        assertEquals(second, model.getId());
        assertEquals("second renamed " + tag, model.getName());
        PolicyData back = PolicyConversionUtil.convertToPolicyData(model);
        // Priority and description survive the trip to Policy and back.
        assertEquals(firstPriority, back.getPriority());
        assertEquals("for second renamed " + tag, back.getDescription());
        // Converting the id there and back returns the original UUID.
        assertEquals(second, PolicyConversionUtil.convertToPolicyId(PolicyConversionUtil.convertToPolicyDataId(second)));
        assertEquals(1, PolicyConversionUtil.convertToPolicyCollection(Arrays.asList(back)).size());
        // Deleted so the test leaves none of its own policies behind.
        policies.deletePolicy(second);
    }

    @Test
    public void theDefaultPolicyIsLastAndCanBeRenamed() {
        // The default policy comes with its own priority constant and preset object type settings,
        // among them the VMWARE VirtualMachine kind.
        PolicyData defaultPolicy = policies.getDefaultPolicy();
        assertTrue(defaultPolicy.isDefaultPolicy());
        assertEquals(PolicyData.DEFAULT_POLICY_PRIORITY, defaultPolicy.getPriority());
        assertTrue(defaultPolicy.getObjectTypeSettingMap().containsKey(new ResourceKindKey("VMWARE", "VirtualMachine")));

        String name = "Default " + UUID.randomUUID();
        defaultPolicy.setName(name);
        // Renaming goes through updateDefaultPolicy; after the write, the priority is still the
        // constant and the settings map still has 7 entries.
        policies.updateDefaultPolicy(defaultPolicy);
        PolicyData stored = policies.getDefaultPolicy();
        assertEquals(name, stored.getName());
        assertEquals(PolicyData.DEFAULT_POLICY_PRIORITY, stored.getPriority());
        assertEquals(7, stored.getObjectTypeSettingMap().size());
    }
}
