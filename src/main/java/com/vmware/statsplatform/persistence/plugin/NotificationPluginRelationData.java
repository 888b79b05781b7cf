/*
 * Holds relation data between notification plugins and rules as a single persisted document under
 * the fixed key KEY, in the form of a map from string keys to sets of strings. XStream handling
 * follows EmailTemplateRuleData: the static builders configure XStream from annotations, and
 * instances serialize through the Spring bean named in getXStreamObject. initFrom fills an
 * instance from another loaded one.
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
import com.vmware.vcops.platform.common.ObjectType;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

/**
 *
 * Persist relation information between notification plugin instance and alarm notification rule
 *
 */
public class NotificationPluginRelationData extends AbstractSerializableData implements IGlobalSerializable,
        Serializable {
    public static final String KEY = "RelationNotificationPlugin";

    public static XStream getXStream() {
        return getXStream(new StaxDriver());
    }

    public static XStream getXStream(HierarchicalStreamDriver streamDriver) {
        XStream xstream = new XStream(streamDriver);
        // The class carries no @XStreamAlias, so XStream names the root element after the fully
        // qualified class name; only the field annotations take effect here.
        xstream.processAnnotations(NotificationPluginRelationData.class);
        // NO_REFERENCES writes a set in full each time it appears, even when two keys share the
        // same Set object.
        xstream.setMode(XStream.NO_REFERENCES);
        xstream.registerConverter(new XDBDocumentIDConverter());
        return xstream;
    }

    public static String constructUniqueKey() {
        return KEY;
    }

    @XStreamAlias("Version")
    private long version = 0;

    /**
     * Implicit map, so entries go directly under the root element. Each value is a Set, so
     * duplicate strings under one key collapse into one entry.
     */
    @XStreamImplicit
    private Map<String, Set<String>> pluginRules;

    @Override
    public ObjectType getObjectType() {
        return ObjectType.NOTIFICATION_PLUGIN_RELATION;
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
        return SpringService.getInstance().getBean("NotificationPluginRelationDataXStream", XStream.class);
    }

    @Override
    protected void initFrom(IXDBSerializable obj) {
        // The cast throws ClassCastException for any other type. The version is not copied, and
        // the map and its sets are shared with obj rather than duplicated.
        NotificationPluginRelationData relation = (NotificationPluginRelationData) obj;
        this.setId(relation.getId());
        this.setPluginRules(relation.getPluginRules());
    }

    public Map<String, Set<String>> getPluginRules() {
        return pluginRules;
    }

    public void setPluginRules(Map<String, Set<String>> pluginRules) {
        this.pluginRules = pluginRules;
    }
}
