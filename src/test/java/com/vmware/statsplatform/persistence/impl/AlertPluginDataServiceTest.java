/*
 * Tests the alert plugin and notification rule services against the started setup. Helpers
 * register a plugin type under a random name, save instances of a type, and save rules bound to an
 * instance. Each helper returns what the service saved, so the tests read the ids it assigned. A
 * rule holds its plugin's id and type, and the tests expect the rule lookups to follow that link:
 * moving a rule to another plugin, deleting it, deleting its plugin, and refusing a rule whose
 * plugin does not exist.
 */
package com.vmware.statsplatform.persistence.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.vmware.statsplatform.persistence.PersistenceService;
import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.StartExample;
import com.vmware.statsplatform.persistence.plugin.AlertPluginInstanceConfig;
import com.vmware.statsplatform.persistence.plugin.AlertPluginMetadata;
import com.vmware.statsplatform.persistence.plugin.IAlertPluginDataService;
import com.vmware.statsplatform.persistence.plugin.INotificationRuleDataService;
import com.vmware.statsplatform.persistence.plugin.NotificationRuleData;
import com.vmware.vcops.common.l10n.LocalizedRuntimeException;
import com.vmware.vcops.platform.common.ObjectType;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Alert plugin metadata and instances, and the notification rules attached to the instances.
 */
public class AlertPluginDataServiceTest {

    /**
     * Both services are fetched once after start and shared by all tests.
     */
    private static IAlertPluginDataService plugins;
    private static INotificationRuleDataService rules;

    @BeforeClass
    public static void start() {
        StartExample.start();
        plugins = SpringService.getBean(SpringService.Beans.DataService.ALERT_PLUGIN_METADATA,
                IAlertPluginDataService.class);
        rules = SpringService.getBean(SpringService.Beans.DataService.NOTIFICATION_RULE,
                INotificationRuleDataService.class);
    }

    private static String newType() {
        // A random type per call keeps each test's instances apart, so listing by type returns
        // only that test's instances.
        String type = "Type-" + UUID.randomUUID();
        plugins.saveAlertPluginMetadata(new AlertPluginMetadata(type, "d", true, null, null));
        return type;
    }

    private static AlertPluginInstanceConfig instance(String type, String name) {
        AlertPluginInstanceConfig config = new AlertPluginInstanceConfig();
        config.setPluginType(type);
        config.setName(name);
        config.setEnabled(true);
        // The saved config is returned so callers get its assigned id.
        return plugins.saveAlertPluginInstanceConfig(config);
    }

    private static NotificationRuleData rule(AlertPluginInstanceConfig plugin, String name) {
        NotificationRuleData rule = new NotificationRuleData();
        rule.setName(name);
        // The rule records both the instance id and the instance's plugin type.
        rule.setPluginID(plugin.getId());
        rule.setPluginType(plugin.getPluginType());
        return rules.saveNotificationRule(rule);
    }

    @Test
    public void metadataAndInstancesAreStoredAndFoundByTypeAndId() {
        String type = newType();
        assertEquals(type, plugins.getAlertPluginMetadata(type).getPluginType());
        AlertPluginInstanceConfig a = instance(type, "a-" + UUID.randomUUID());
        AlertPluginInstanceConfig b = instance(type, "b-" + UUID.randomUUID());

        Set<String> names = new HashSet<String>();
        // Names are gathered into a set because the order of the instances is not asserted.
        for (AlertPluginInstanceConfig c : plugins.getAlertPluginInstances(type)) {
            names.add(c.getName());
        }
        assertEquals(new HashSet<String>(java.util.Arrays.asList(a.getName(), b.getName())), names);
        // `getId().getUUID()` is the string key for lookups, whether by id alone or by type and
        // id.
        assertEquals(b.getName(), plugins.getAlertPluginInstanceById(b.getId().getUUID()).getName());
        assertEquals(a.getName(), plugins.getAlertPluginInstance(type, a.getId().getUUID()).getName());
        assertTrue(plugins.isAlertPluginInstanceExist(a.getId().getUUID()));
        // A random UUID that was never saved is reported as absent, and an empty type gives null
        // metadata instead of an error.
        assertFalse(plugins.isAlertPluginInstanceExist(UUID.randomUUID().toString()));
        assertNull(plugins.getAlertPluginMetadata(""));
    }

    @Test
    public void instanceNamesAreUniqueIgnoringCaseButAnUpdateKeepsItsOwnName() {
        String name = "Mail-" + UUID.randomUUID();
        AlertPluginInstanceConfig a = instance(newType(), name);
        try {
            // The second instance has a different type and the same name in upper case, and it is
            // still refused: names are unique across types and ignore case.
            instance(newType(), name.toUpperCase());
            fail("a second plugin of the same name was created");
        } catch (LocalizedRuntimeException expected) {
        }
        a.setDescription("changed");
        // Saving `a` again keeps its own name and is accepted as an update, since the only clash
        // would be with itself.
        plugins.saveAlertPluginInstanceConfig(a);
        assertEquals("changed", plugins.getAlertPluginInstanceById(a.getId().getUUID()).getDescription());
    }

    @Test
    public void rulesFollowTheirPluginAndGoWithIt() {
        String type = newType();
        AlertPluginInstanceConfig p1 = instance(type, "p1-" + UUID.randomUUID());
        AlertPluginInstanceConfig p2 = instance(type, "p2-" + UUID.randomUUID());
        NotificationRuleData r1 = rule(p1, "r1");
        NotificationRuleData r2 = rule(p1, "r2");
        // Both rules saved with `p1`'s id are listed for `p1`.
        assertEquals(2, rules.getNotificationRulesForPlugin(p1.getId().getUUID()).size());
        assertEquals("r1", rules.getNotificationRule(r1.getId().getUUID()).getName());

        // moving a rule to another plugin takes it out of the first plugin's set
        r2.setPluginID(p2.getId());
        // Saving `r2` with `p2`'s id moves it: `p1` drops from 2 rules to 1 and `p2` gains `r2`.
        rules.saveNotificationRule(r2);
        assertEquals(1, rules.getNotificationRulesForPlugin(p1.getId().getUUID()).size());
        assertEquals("r2", rules.getNotificationRulesForPlugin(p2.getId().getUUID()).iterator().next().getName());

        // Deleting an existing rule returns true; an empty id deletes nothing and returns false.
        assertTrue(rules.deleteNotificationRule(r2.getId().getUUID()));
        assertTrue(rules.getNotificationRulesForPlugin(p2.getId().getUUID()).isEmpty());
        assertFalse(rules.deleteNotificationRule(""));

        // deleting a plugin deletes its rules as well
        assertTrue(plugins.deleteAlertPluginInstanceConfig(p1.getId().getUUID()));
        // `r1` was still bound to `p1`, so deleting `p1` removed it as well.
        assertNull(rules.getNotificationRule(r1.getId().getUUID()));
        assertFalse(plugins.isAlertPluginInstanceExist(p1.getId().getUUID()));
    }

    @Test
    public void aPluginThatIsGoneIsNotDeletedAgain() {
        AlertPluginInstanceConfig p = instance(newType(), "gone-" + UUID.randomUUID());
        assertTrue(plugins.deleteAlertPluginInstanceConfig(p.getId().getUUID()));
        // The second delete finds nothing and returns false instead of throwing.
        assertFalse(plugins.deleteAlertPluginInstanceConfig(p.getId().getUUID()));
    }

    @Test
    public void aRuleForAnUnknownPluginIsRefused() {
        NotificationRuleData rule = new NotificationRuleData();
        rule.setName("orphan");
        // No instance was saved under this plugin id, so the save is expected to fail.
        rule.setPluginID(PersistenceService.createXDBDocumentID(ObjectType.ALERT_PLUGIN_INSTANCE_CONFIG, null));
        try {
            rules.saveNotificationRule(rule);
            fail("rule saved for a plugin that does not exist");
        } catch (RuntimeException expected) {
        }
        // The failed save left nothing stored under the rule's id, and listing all rules still
        // answers.
        assertNull(rules.getNotificationRule(rule.getId().getUUID()));
        assertNotNull(rules.getAllNotificationRules());
    }
}
