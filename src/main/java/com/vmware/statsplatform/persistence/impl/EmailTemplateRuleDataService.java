/*
 * Keeps one stored map from TemplateCondition to email template id, held in a single
 * EmailTemplateRuleData document in the "NotificationPlugin" namespace of an IUserDataService.
 * Each method that changes rules reads that document, creates it with a new EMAIL_TEMPLATE_RULE id
 * if it is absent, edits its map and saves the whole document back. The read methods return the
 * stored map or a filtered copy, and give an empty map rather than null when nothing is stored.
 * Null or empty arguments are logged and ignored, and store failures are rethrown as
 * RuntimeException.
 */
package com.vmware.statsplatform.persistence.impl;

import com.vmware.statsplatform.persistence.PersistenceService;
import com.vmware.statsplatform.persistence.global.IUserDataService;
import com.vmware.statsplatform.persistence.plugin.EmailTemplateRuleData;
import com.vmware.statsplatform.persistence.plugin.IEmailTemplateRuleDataService;
import com.vmware.vcops.platform.api.model.alarm.dataobject.TemplateCondition;
import com.vmware.vcops.platform.common.ObjectType;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EmailTemplateRuleDataService implements IEmailTemplateRuleDataService {
    static Logger logger = LoggerFactory.getLogger(EmailTemplateRuleDataService.class);

    private IUserDataService userDataService;
    
    public EmailTemplateRuleDataService(IUserDataService userDataService) {  
        this.userDataService = userDataService;
        this.userDataService.createNamespace("NotificationPlugin");
    }
    
    @Override
    public void resetEmailTemplateRules(Map<TemplateCondition, String> rules) {
        if (rules == null) {
            logger.info("null email template rules requested");
            return;
        }
        try {
            // The existing document is reused so the single rule record keeps its id; a new one is
            // created only when none is stored.
            EmailTemplateRuleData ruleData = userDataService.getEmailTemplateRule();
            if(ruleData == null) {
                ruleData = new EmailTemplateRuleData();
                ruleData.setId(PersistenceService.createXDBDocumentID(ObjectType.EMAIL_TEMPLATE_RULE, null));
            }
            // The caller's map replaces every stored rule at once; passing an empty map clears all
            // of them.
            ruleData.setRules(rules);
            userDataService.saveEmailTemplateRule(ruleData);
        }
        catch(Exception e) {
            logger.error("UserDataService request failed, unable to reset email template rule", e);
            throw new RuntimeException(e);
        }        
    }
    
    @Override
    public boolean removeEmailTemplateRule(TemplateCondition condition) {
        if (condition == null) {
            logger.info("null template condition requested");
            return false;
        }
        try {
            EmailTemplateRuleData ruleData = userDataService.getEmailTemplateRule();
            if (ruleData == null) {
                return false;
            }
            Map<TemplateCondition, String> rules = ruleData.getRules();
            if (rules == null) {
                return false;
            }
            // The document is written only when the condition was present, so a miss costs no save
            // and returns false.
            if (rules.containsKey(condition)) {
                rules.remove(condition);
                userDataService.saveEmailTemplateRule(ruleData);
                return true;
            }
            else {
                return false;
            }
        }
        catch(Exception e) {
            logger.error("UserDataService request failed, unable to remove email template rule", e);
            throw new RuntimeException(e);
        }     
    }
    
    @Override
    public void setEmailTemplateRule(TemplateCondition condition, String templateId) {
        if (condition == null) {
            logger.info("null template condition requested");
            return;
        }
        if (templateId == null || templateId.isEmpty()) {
            logger.info("null or empty template id requested");
            return;
        }
        try {
            EmailTemplateRuleData ruleData = userDataService.getEmailTemplateRule();
            if (ruleData == null) {
                ruleData = new EmailTemplateRuleData();
                ruleData.setId(PersistenceService.createXDBDocumentID(ObjectType.EMAIL_TEMPLATE_RULE, null));
                ruleData.setRules(new HashMap<TemplateCondition, String>());
            }
            // A stored document can have a null map, so one is created before the put.
            if (ruleData.getRules() == null) {
                ruleData.setRules(new HashMap<TemplateCondition, String>());
            }
            // Each condition maps to exactly one template: putting replaces any template mapped
            // before, while one template may serve many conditions.
            ruleData.getRules().put(condition, templateId);
            userDataService.saveEmailTemplateRule(ruleData);
        }
        catch(Exception e) {
            logger.error("UserDataService request failed, unable to set email template rule", e);
            throw new RuntimeException(e);            
        }      
    }
    
    @Override
    public Map<TemplateCondition, String> getAllEmailTemplateRules() {
        try {
            EmailTemplateRuleData ruleData = userDataService.getEmailTemplateRule();
            // Never returns null: a missing document or a missing map gives a new empty HashMap.
            if (ruleData == null || ruleData.getRules() == null) {
                return new HashMap<TemplateCondition, String>();
            }
            else {
                return ruleData.getRules();
            }
        }
        catch(Exception e) {
            logger.error("UserDataService request failed, unable to get email template rules", e);
            throw new RuntimeException(e);
        }   
    }  
    
    @Override
    public Map<TemplateCondition, String> getEmailTemplateRules(String templateId) {
        Map<TemplateCondition, String> result = new HashMap<TemplateCondition, String>();
        if (templateId == null || templateId.isEmpty()) {
            logger.info("null or empty template id requested");
            return result;
        }
        EmailTemplateRuleData ruleData = null;
        // Only the fetch sits inside the try, so an exception raised while filtering below is not
        // wrapped into RuntimeException.
        try {
            ruleData = userDataService.getEmailTemplateRule();
        }
        catch(Exception e) {
            logger.error("UserDataService request failed, unable to get email template rules", e);
            throw new RuntimeException(e);
        }        
        if (ruleData == null || ruleData.getRules() == null) {
            return result;
        }
        // Reverse lookup over all entries; e.g. rules {A→t1, B→t2, C→t1} with templateId t1 give
        // {A→t1, C→t1}.
        for(Map.Entry<TemplateCondition, String>entry : ruleData.getRules().entrySet()) {
            if (entry.getValue().equals(templateId)) {
                result.put(entry.getKey(), entry.getValue());
            }
        }
        return result;
    }
    
    @Override
    public boolean removeEmailTemplateRules(String templateId) {
        if (templateId == null || templateId.isEmpty()) {
            logger.info("null or empty template id requested");
            return false;
        }
        try {
            EmailTemplateRuleData ruleData = userDataService.getEmailTemplateRule();
            if (ruleData == null) {
                return false;
            }
            Map<TemplateCondition, String> rules = ruleData.getRules();
            if (rules == null) {
                return false;
            }
            // Matching keys are collected first and removed afterwards, because removing entries
            // from the map while iterating its entrySet can throw ConcurrentModificationException.
            Set<TemplateCondition> keysToRemove = new HashSet<TemplateCondition>();
            for(Map.Entry<TemplateCondition, String>entry : rules.entrySet()) {
                if (entry.getValue().equals(templateId)) {
                    keysToRemove.add(entry.getKey());
                }
            }
            // No rule points at the template, so nothing is saved and false is returned.
            if (keysToRemove.isEmpty()) {
                return false;
            }
            else {
                // The key set is a view of the map, so removeAll drops those entries from the map
                // itself, and the save below stores the reduced rules.
                rules.keySet().removeAll(keysToRemove);
                userDataService.saveEmailTemplateRule(ruleData);
                return true;
            }
        }
        catch(Exception e) {
            logger.error("UserDataService request failed, unable to remove email template rule", e);
            throw new RuntimeException(e);
        }  
    }  

}
