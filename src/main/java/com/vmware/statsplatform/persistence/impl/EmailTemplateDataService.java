/*
 * Passes email-template save, delete and lookup calls through to an IUserDataService, after
 * checking arguments and giving new templates an id. The constructor makes sure the
 * "NotificationPlugin" namespace exists before any template call is made. Null or empty arguments
 * are logged at info level and answered with null or false without touching the store. Any
 * exception from the store is logged with the template key or id and rethrown wrapped in a
 * RuntimeException.
 */
package com.vmware.statsplatform.persistence.impl;

import com.vmware.statsplatform.persistence.PersistenceService;
import com.vmware.statsplatform.persistence.global.IUserDataService;
import com.vmware.statsplatform.persistence.plugin.EmailTemplateData;
import com.vmware.statsplatform.persistence.plugin.IEmailTemplateDataService;
import com.vmware.vcops.platform.common.ObjectType;

import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EmailTemplateDataService implements IEmailTemplateDataService {
    static Logger logger = LoggerFactory.getLogger(EmailTemplateDataService.class);

    private IUserDataService userDataService;
    
    public EmailTemplateDataService(IUserDataService userDataService) {
        this.userDataService = userDataService;
        // Done at construction so every later call finds the namespace;
        // EmailTemplateRuleDataService creates the same namespace.
        this.userDataService.createNamespace("NotificationPlugin");
    }
    
    @Override
    public EmailTemplateData saveEmailTemplate(EmailTemplateData template) {
        if (template == null) {
            logger.info("null email template requested");
            return null;
        }
        // A template without an id is treated as new: an EMAIL_TEMPLATE document id is generated
        // and set on the caller's object, so the returned instance carries it.
        if (template.getId() == null) {
            template.setId(PersistenceService.createXDBDocumentID(ObjectType.EMAIL_TEMPLATE, null));
        }
        try {
            userDataService.saveEmailTemplate(template);
            return template;
        }
        catch(Exception e) {
            logger.error("UserDataService request failed, unable to create or update email template " 
                + template.getUniqueKey(), e);
            // Checked and unchecked store failures both reach the caller as RuntimeException, with
            // the original as its cause.
            throw new RuntimeException(e);
        }
    }
    
    @Override
    public boolean deleteEmailTemplate(String templateId) {
        // An empty id is rejected like null, returning false without any call to the store.
        if (templateId == null || templateId.isEmpty()) {
            logger.info("null or empty template id requested");
            return false;
        }
        try {
            return userDataService.deleteEmailTemplate(templateId);
        }
        catch(Exception e) {
            logger.error("UserDataService request failed, unable to delete email template " 
                    + templateId, e);
                throw new RuntimeException(e);
        }
    }    
    
    @Override
    public EmailTemplateData getEmailTemplate(String templateId) {
        if (templateId == null || templateId.isEmpty()) {
            logger.info("null or empty template id requested");
            return null;
        }
        try {
            return userDataService.getEmailTemplate(templateId);
        }
        catch(Exception e) {
            logger.error("UserDataService request failed, unable to get email template " 
                    + templateId, e);
                throw new RuntimeException(e);
        }
    }    
      
    @Override
    public Collection<EmailTemplateData> getAllEmailTemplates() {
        try {
            // No argument check is needed; the store's collection is returned as is, and failures
            // are wrapped like in the other methods.
            return userDataService.getAllEmailTemplates();
        }
        catch(Exception e) {
            logger.error("UserDataService request failed, unable to get email templates", e);
            throw new RuntimeException(e);
        }
    }
}
