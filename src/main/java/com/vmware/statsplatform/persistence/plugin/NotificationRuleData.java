/*
 * Represents one persisted notification rule, made of a name, the id and type of its plugin,
 * conditions keyed by ConditionType, and a list of plugin-specific properties. Unlike the
 * single-document classes beside it, each rule builds its unique key from its own id, so keys
 * differ per rule. XStream configuration comes from annotations, and XStreamInclude pulls in the
 * condition classes. The collection getters never return null and hand out read-only views, and
 * initFrom copies through those getters.
 */
package com.vmware.statsplatform.persistence.plugin;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.thoughtworks.xstream.annotations.XStreamInclude;
import com.thoughtworks.xstream.io.HierarchicalStreamDriver;
import com.thoughtworks.xstream.io.xml.StaxDriver;
import com.vmware.statsplatform.persistence.AbstractSerializableData;
import com.vmware.statsplatform.persistence.IXDBSerializable;
import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.XDBDocumentIDConverter;
import com.vmware.statsplatform.persistence.global.IGlobalSerializable;
import com.vmware.vcops.platform.api.model.alarm.dataobject.NotificationRuleAlertDefinitionCondition;
import com.vmware.vcops.platform.api.model.alarm.dataobject.NotificationRuleAlertImpactCondition;
import com.vmware.vcops.platform.api.model.alarm.dataobject.NotificationRuleAlertStateCondition;
import com.vmware.vcops.platform.api.model.alarm.dataobject.NotificationRuleAlertStatusCondition;
import com.vmware.vcops.platform.api.model.alarm.dataobject.NotificationRuleApplicationCondition;
import com.vmware.vcops.platform.api.model.alarm.dataobject.NotificationRuleBaseCondition;
import com.vmware.vcops.platform.api.model.alarm.dataobject.NotificationRuleCollectorCondition;
import com.vmware.vcops.platform.api.model.alarm.dataobject.NotificationRuleCriticalityCondition;
import com.vmware.vcops.platform.api.model.alarm.dataobject.NotificationRuleProperty;
import com.vmware.vcops.platform.api.model.alarm.dataobject.NotificationRuleResourceCondition;
import com.vmware.vcops.platform.api.model.alarm.dataobject.NotificationRuleResourceKindCondition;
import com.vmware.vcops.platform.api.model.alarm.dataobject.NotificationRuleRootCauseTierCondition;
import com.vmware.vcops.platform.api.model.alarm.dataobject.NotificationRuleTagCondition;
import com.vmware.vcops.platform.api.model.alarm.dataobject.NotificationRuleTierCondition;
import com.vmware.vcops.platform.api.model.alarm.dataobject.NotificationRuleTypeCondition;
import com.vmware.vcops.platform.api.model.alarm.dataobject.NotificationRuleTypeConditionItem;
import com.vmware.vcops.platform.common.ObjectType;
import com.vmware.vcops.platform.common.XDBDocumentID;
import com.vmware.vcops.plugins.filter.ConditionType;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * XStreamInclude makes processAnnotations on this class also read the annotations of each listed
 * class. This registers the aliases of the condition types and items that are stored in conditions
 * without separate calls.
 */
@XStreamAlias("NotificationRule")
@XStreamInclude({ConditionType.class, NotificationRuleTypeCondition.class, NotificationRuleTypeConditionItem.class,
        NotificationRuleCriticalityCondition.class, NotificationRuleResourceCondition.class,
        NotificationRuleAlertStatusCondition.class, NotificationRuleAlertStateCondition.class,
        NotificationRuleCollectorCondition.class,
        NotificationRuleAlertDefinitionCondition.class, NotificationRuleApplicationCondition.class,
        NotificationRuleResourceKindCondition.class, NotificationRuleRootCauseTierCondition.class,
        NotificationRuleTagCondition.class, NotificationRuleTierCondition.class,
        NotificationRuleAlertImpactCondition.class
})
/**
 * Class structure to save notificationRule for alarm
 *
 */
public class NotificationRuleData extends AbstractSerializableData implements IGlobalSerializable, Serializable {

    public static final String KEY = "NotificationRule";

    public static XStream getXStream(HierarchicalStreamDriver streamDriver) {
        XStream xstream = new XStream(streamDriver);
        xstream.processAnnotations(NotificationRuleData.class);
        // NO_REFERENCES writes each condition object in full wherever it appears, so a cycle among
        // conditions makes serialization fail.
        xstream.setMode(XStream.NO_REFERENCES);
        xstream.registerConverter(new XDBDocumentIDConverter());
        return xstream;
    }

    public static XStream getXStream() {
        return getXStream(new StaxDriver());
    }

    // Joins KEY and the id with a dot; for example, id "42" gives "NotificationRule.42".
    public static String constructUniqueKey(String id) {
        return KEY + "." + id;
    }

    @XStreamAlias("Version")
    private long version = 0;

    @XStreamAlias("Name")
    private String name;

    @XStreamAlias("PluginID")
    private XDBDocumentID pluginID;

    @XStreamAlias("PluginType")
    private String pluginType;

    // Keyed by ConditionType, so a rule holds at most one condition per type; putting a second
    // condition of the same type replaces the first.
    @XStreamImplicit
    private Map<ConditionType, NotificationRuleBaseCondition> conditions;

    // This may stay null, because its setter stores null as given; the getter hides that from
    // callers.
    @XStreamImplicit
    private List<NotificationRuleProperty> pluginNotificationProperties;

    @Override
    public ObjectType getObjectType() {
        return ObjectType.NOTIFICATION_RULE;
    }

    @Override
    public String getUniqueKey() {
        // The id must be set first, because a null getId() throws NullPointerException here.
        return constructUniqueKey(getId().getUUID());
    }

    @Override
    public long getVersion() {
        return version;
    }

    @Override
    public void setVersion(long newVersion) {
        version = newVersion;
    }

    @Override
    protected XStream getXStreamObject() {
        return SpringService.getInstance().getBean("notificationRuleDataXStream", XStream.class);
    }

    @Override
    protected void initFrom(IXDBSerializable obj) {
        // The values come through the getters, so conditions and properties arrive as read-only
        // views over obj's collections, or as empty ones. Changing them later needs the setters
        // rather than put or add. The version is not copied.
        NotificationRuleData rule = (NotificationRuleData) obj;
        this.setId(rule.getId());
        setName(rule.getName());
        setPluginID(rule.getPluginID());
        setPluginType(rule.getPluginType());
        setConditions(rule.getConditions());
        setPluginNotificationProperties(rule.getPluginNotificationProperties());
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public XDBDocumentID getPluginID() {
        return pluginID;
    }

    public void setPluginID(XDBDocumentID pluginID) {
        this.pluginID = pluginID;
    }

    public String getPluginType() {
        return pluginType;
    }

    public void setPluginType(String pluginType) {
        this.pluginType = pluginType;
    }

    // Returns an immutable empty map when unset. Otherwise it returns a read-only view that still
    // shows later changes to the stored map; calling put on it throws
    // UnsupportedOperationException.
    public Map<ConditionType, NotificationRuleBaseCondition> getConditions() {
        if (conditions == null) {
            return Collections.emptyMap();
        }
        return Collections.unmodifiableMap(conditions);
    }

    // Null becomes an immutable empty map, so the field is never null after this call. A non-null
    // map is kept by reference, not copied.
    public void setConditions(Map<ConditionType, NotificationRuleBaseCondition> conditions) {
        if (conditions == null) {
            this.conditions = Collections.emptyMap();
        } else {
            this.conditions = conditions;
        }
    }

    // Follows getConditions: an empty list for null, otherwise a read-only view of the stored
    // list.
    public List<NotificationRuleProperty> getPluginNotificationProperties() {
        if (pluginNotificationProperties == null) {
            return Collections.emptyList();
        }
        return Collections.unmodifiableList(pluginNotificationProperties);
    }

    // Unlike setConditions, this stores null as is; getPluginNotificationProperties then reports
    // an empty list.
    public void setPluginNotificationProperties(List<NotificationRuleProperty> pluginNotificationProperties) {
        this.pluginNotificationProperties = pluginNotificationProperties;
    }

}
