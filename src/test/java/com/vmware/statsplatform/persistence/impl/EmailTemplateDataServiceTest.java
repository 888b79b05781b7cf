/*
 * Saves email templates and binds template conditions to them through rules, then checks the order
 * that deletes need. A template is refused deletion while any rule names it, so its rules are
 * removed first. Both the removal and the delete calls report true only when something was
 * removed. A rule naming a template that does not exist is refused and leaves no entry.
 */
package com.vmware.statsplatform.persistence.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.StartExample;
import com.vmware.statsplatform.persistence.plugin.EmailTemplateData;
import com.vmware.statsplatform.persistence.plugin.IEmailTemplateDataService;
import com.vmware.statsplatform.persistence.plugin.IEmailTemplateRuleDataService;
import com.vmware.vcops.platform.api.model.alarm.dataobject.TemplateCondition;

import java.util.UUID;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Email templates and the rules that pick a template for a condition.
 */
public class EmailTemplateDataServiceTest {

    private static IEmailTemplateDataService templates;
    private static IEmailTemplateRuleDataService templateRules;

    @BeforeClass
    public static void start() {
        StartExample.start();
        templates = SpringService.getBean(SpringService.Beans.DataService.EMAIL_TEMPLATE,
                IEmailTemplateDataService.class);
        templateRules = SpringService.getBean(SpringService.Beans.DataService.EMAIL_TEMPLATE_RULE,
                IEmailTemplateRuleDataService.class);
    }

    /**
     * Saves an HTML template and returns its document UUID, which the rule and delete calls below
     * take.
     */
    private static String template(String name) {
        EmailTemplateData t = new EmailTemplateData();
        t.setName(name);
        t.setHtml(true);
        t.setTemplate("<b>$alertName</b>");
        return templates.saveEmailTemplate(t).getId().getUUID();
    }

    /**
     * Each call gives a distinct condition through a random UUID; the two numbers are the same in
     * every call.
     */
    private static TemplateCondition condition() {
        return new TemplateCondition(UUID.randomUUID().toString(), 15, 18);
    }

    @Test
    public void templatesAreStoredAndRulesPointConditionsAtThem() {
        String t1 = template("one");
        String t2 = template("two");
        assertEquals("one", templates.getEmailTemplate(t1).getName());
        assertTrue(templates.getEmailTemplate(t2).isHtml());

        TemplateCondition c1 = condition();
        TemplateCondition c2 = condition();
        TemplateCondition c3 = condition();
        // Conditions c1 and c2 point at t1 and c3 at t2, so t1 has two rules.
        templateRules.setEmailTemplateRule(c1, t1);
        templateRules.setEmailTemplateRule(c2, t1);
        templateRules.setEmailTemplateRule(c3, t2);
        assertEquals(2, templateRules.getEmailTemplateRules(t1).size());
        assertEquals(t2, templateRules.getAllEmailTemplateRules().get(c3));

        // a template still used by a rule cannot be deleted
        try {
            templates.deleteEmailTemplate(t1);
            fail("template in use was deleted");
        } catch (RuntimeException expected) {
        }
        // Removes every rule of t1: true the first time and false when none are left, after which
        // t1 can be deleted.
        assertTrue(templateRules.removeEmailTemplateRules(t1));
        assertFalse(templateRules.removeEmailTemplateRules(t1));
        assertTrue(templateRules.getEmailTemplateRules(t1).isEmpty());
        assertTrue(templates.deleteEmailTemplate(t1));
        assertNull(templates.getEmailTemplate(t1));

        // Removes one rule by its condition; the second call and the second delete return false
        // because nothing is left.
        assertTrue(templateRules.removeEmailTemplateRule(c3));
        assertFalse(templateRules.removeEmailTemplateRule(c3));
        assertTrue(templates.deleteEmailTemplate(t2));
        assertFalse(templates.deleteEmailTemplate(t2));
    }

    @Test
    public void aRuleNamingAnUnknownTemplateIsRefused() {
        TemplateCondition c = condition();
        try {
            // A random UUID names no template, so the rule is refused and no entry for c is
            // stored.
            templateRules.setEmailTemplateRule(c, UUID.randomUUID().toString());
            fail("rule saved for a template that does not exist");
        } catch (RuntimeException expected) {
        }
        assertFalse(templateRules.getAllEmailTemplateRules().containsKey(c));
    }
}
