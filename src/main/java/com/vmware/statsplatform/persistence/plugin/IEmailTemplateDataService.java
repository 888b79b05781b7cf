/*
 * Declares saving, deleting, single lookup and listing of email templates, with each template
 * addressed by its name.
 */
package com.vmware.statsplatform.persistence.plugin;

import java.util.Collection;

public interface IEmailTemplateDataService {

	public EmailTemplateData saveEmailTemplate(EmailTemplateData template);

	public boolean deleteEmailTemplate(String templateName);

	public EmailTemplateData getEmailTemplate(String templateName);

    public Collection<EmailTemplateData> getAllEmailTemplates();

}
