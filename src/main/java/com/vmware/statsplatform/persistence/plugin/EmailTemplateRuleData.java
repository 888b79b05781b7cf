/*
 * Holds the global rule map as one persisted document, pairing each TemplateCondition with the
 * name of an email template. Every instance reports the same unique key, KEY. The static
 * getXStream methods build an XStream configured from this class's annotations, while instances
 * serialize through the Spring bean named in getXStreamObject. initFrom fills an instance from
 * another loaded instance.
 */
package com.vmware.statsplatform.persistence.plugin;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.thoughtworks.xstream.io.HierarchicalStreamDriver;
import com.thoughtworks.xstream.io.xml.StaxDriver;
import com.vmware.statsplatform.persistence.AbstractSerializableData;
import com.vmware.statsplatform.persistence.IXDBSerializable;
import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.XDBDocumentIDConverter;
import com.vmware.statsplatform.persistence.global.IGlobalSerializable;
import com.vmware.vcops.platform.api.model.alarm.dataobject.TemplateCondition;
import com.vmware.vcops.platform.common.ObjectType;

import java.io.Serializable;
import java.util.Map;

/**
 *
 * Persist email template ruleData about different email template, pair is <template condition, email template name>
 *
 */
@XStreamAlias("EmailTemplateRule")
public class EmailTemplateRuleData extends AbstractSerializableData implements IGlobalSerializable, Serializable {
    public static final String KEY = "EmailTemplateRule";

    public static XStream getXStream() {
        return getXStream(new StaxDriver());
    }

    public static XStream getXStream(HierarchicalStreamDriver streamDriver) {
        XStream xstream = new XStream(streamDriver);
        xstream.processAnnotations(EmailTemplateRuleData.class);
        // NO_REFERENCES writes every object in full instead of as a back-reference, so the rules
        // map must not contain cycles.
        xstream.setMode(XStream.NO_REFERENCES);
        xstream.registerConverter(new XDBDocumentIDConverter());
        return xstream;
    }

    /**
     * The key has no id part, so every instance gets the same key; NotificationRuleData by
     * contrast appends its id.
     */
    public static String constructUniqueKey() {
        return KEY;
    }

    @XStreamAlias("Version")
    private long version = 0;

    /**
     * Implicit, so map entries are written directly under the root element with no wrapping
     * element; null on a new instance until set.
     */
    @XStreamImplicit
    private Map<TemplateCondition, String> rules;

    @Override
    public ObjectType getObjectType() {
        return ObjectType.EMAIL_TEMPLATE_RULE;
    }

    @Override
    public String getUniqueKey() {
        return constructUniqueKey();
    }

    @Override
    public long getVersion() {
        return version;
    }

    @Override
    public void setVersion(long newVersion) {
        this.version = newVersion;
    }

    @Override
    protected XStream getXStreamObject() {
        return SpringService.getInstance().getBean("emailTemplateRuleDataXStream", XStream.class);
    }

    @Override
    protected void initFrom(IXDBSerializable obj) {
        // The cast throws ClassCastException for any other type. Only id and rules are copied:
        // version keeps its current value, and the rules map is shared with obj rather than
        // duplicated.
        EmailTemplateRuleData template = (EmailTemplateRuleData) obj;
        this.setId(template.getId());
        this.setRules(template.getRules());
    }

    public Map<TemplateCondition, String> getRules() {
        return rules;
    }

    public void setRules(Map<TemplateCondition, String> rules) {
        this.rules = rules;
    }
}
