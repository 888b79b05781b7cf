/*
 * Declares how condition-to-template-name rules are set one at a time, removed, replaced
 * wholesale, read in full, and read or removed per notification plugin ID.
 */
package com.vmware.statsplatform.persistence.plugin;

import com.vmware.vcops.platform.api.model.alarm.dataobject.TemplateCondition;

import java.util.Map;

public interface IEmailTemplateRuleDataService {
	public void setEmailTemplateRule(TemplateCondition condition, String templateName);

	public boolean removeEmailTemplateRule(TemplateCondition condition);

	public void resetEmailTemplateRules(Map<TemplateCondition, String> rules);
	
	public Map<TemplateCondition, String> getAllEmailTemplateRules();

	public Map<TemplateCondition, String> getEmailTemplateRules(String notificationPluginID);

	public boolean removeEmailTemplateRules(String notificationPluginID);

}
