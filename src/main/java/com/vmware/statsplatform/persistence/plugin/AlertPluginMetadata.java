/*
 * Describes an alert plugin type: its description, whether notification rules are enabled, a name
 * key, localized names, and two property lists, one for the plugin and one for its notification
 * rules. Like the other plugin documents, it is written to XML through XStream annotations and the
 * Spring-provided XStream bean. Its unique key depends only on the plugin type, so there is at
 * most one key per type. initFrom copies the descriptive fields from another instance.
 */
package com.vmware.statsplatform.persistence.plugin;

import com.integrien.alive.common.adapter3.describe.MultiLanguageDescriptionsDescribe;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.io.HierarchicalStreamDriver;
import com.thoughtworks.xstream.io.xml.StaxDriver;
import com.vmware.statsplatform.persistence.AbstractSerializableData;
import com.vmware.statsplatform.persistence.IXDBSerializable;
import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.XDBDocumentIDConverter;
import com.vmware.statsplatform.persistence.global.IGlobalSerializable;
import com.vmware.vcops.platform.common.ObjectType;

import java.io.Serializable;
import java.util.List;

@XStreamAlias("AlertPluginMetadata")
public class AlertPluginMetadata extends AbstractSerializableData
                                 implements IGlobalSerializable, Serializable {
   public static final String KEY = "AlertPluginMetadata";

   @XStreamAlias("Version")
   private long version = 0;

   @XStreamAlias("PluginType")
   private String pluginType;

   @XStreamAlias("Description")
   private String description;

   /**
    * Primitive, so it defaults to false when absent rather than null.
    */
   @XStreamAlias("RuleEnabled")
   private boolean ruleEnabled;
   
   @XStreamAlias("NameKey")
   private Integer nameKey;

   /**
    * Exposed through getPluginIdentifiers and setPluginIdentifiers rather than accessors named
    * after the field.
    */
   @XStreamAlias("PluginProperties")
   private List<PluginProperty> pluginProperties;

   @XStreamAlias("NotificationRuleProperties")
   private List<PluginProperty> notificationRuleProperties;

   @XStreamAlias("NamesMap")
   private List<MultiLanguageDescriptionsDescribe> namesMap;

   /**
    * Stores the given lists by reference, without copying.
    */
   public AlertPluginMetadata(String pluginType, String desc, boolean ruleEnabled,
                              Integer nameKey,
                              List<PluginProperty> pluginProperties, List<PluginProperty> notificationRuleProperties,
                              List<MultiLanguageDescriptionsDescribe> namesMap) {
      super();
      this.pluginType = pluginType;
      this.description = desc;
      this.ruleEnabled = ruleEnabled;
      this.nameKey = nameKey;
      this.pluginProperties = pluginProperties;
      this.notificationRuleProperties = notificationRuleProperties;
      this.namesMap = namesMap;
   }

   /**
    * Leaves nameKey and namesMap null.
    */
   public AlertPluginMetadata(String pluginType, String desc, boolean ruleEnabled,
                              List<PluginProperty> pluginProperties,
                              List<PluginProperty> notificationRuleProperties) {
      this(pluginType, desc, ruleEnabled, null, pluginProperties,
            notificationRuleProperties, null);
   }

   /**
    * No-argument constructor that leaves every field at its default.
    */
   public AlertPluginMetadata() {
      super();
   }

   public String getPluginType() {
      return pluginType;
   }

   public void setPluginType(String pluginType) {
      this.pluginType = pluginType;
   }

   public String getDescription() {
      return description;
   }

   public void setDescription(String desc) {
      this.description = desc;
   }

   public boolean isRuleEnabled() {
      return ruleEnabled;
   }

   public void setRuleEnabled(boolean ruleEnabled) {
      this.ruleEnabled = ruleEnabled;
   }

   public Integer getNameKey() {
      return nameKey;
   }

   public void setNameKey(Integer nameKey) {
      this.nameKey = nameKey;
   }

   public List<PluginProperty> getPluginIdentifiers() {
      return pluginProperties;
   }

   public void setPluginIdentifiers(List<PluginProperty> pluginIdentifiers) {
      this.pluginProperties = pluginIdentifiers;
   }

   public List<PluginProperty> getNotificationRuleProperties() {
      return notificationRuleProperties;
   }

   public void setNotificationRuleProperties(List<PluginProperty> notificationRuleProperties) {
      this.notificationRuleProperties = notificationRuleProperties;
   }

   public List<MultiLanguageDescriptionsDescribe> getNamesMap() {
      return namesMap;
   }

   public void setNamesMap(List<MultiLanguageDescriptionsDescribe> namesMap) {
      this.namesMap = namesMap;
   }

   /**
    * Construct default XStream mapper for this class using a StAX driver.
    */
   public static XStream getXStream() {
      return getXStream(new StaxDriver());
   }

   /**
    * Construct XStream configuration, and set additional convert and alias.
    */
   public static XStream getXStream(HierarchicalStreamDriver streamDriver) {
      XStream xStream = new XStream(streamDriver);
      // Same mapper setup as getXStream in the other plugin documents: no references, plus the
      // XDBDocumentID converter.
      xStream.processAnnotations(AlertPluginMetadata.class);
      xStream.setMode(XStream.NO_REFERENCES);
      xStream.registerConverter(new XDBDocumentIDConverter());
      return xStream;
   }

   @Override
   public ObjectType getObjectType() {
      return ObjectType.ALERT_PLUGIN_METADATA;
   }

   @Override
   public String getUniqueKey() {
      // Keyed by plugin type alone, so two metadata objects of the same type map to the same key.
      return constructUniqueKey(this.pluginType);
   }

   /**
    * For example, "email" gives "AlertPluginMetadata.email", and a null type gives null rather
    * than a key.
    */
   public static String constructUniqueKey(String typeKey) {
      StringBuilder sb = null;
      if(typeKey == null) {
         return null;
      } else {
         sb = new StringBuilder("AlertPluginMetadata").append(".").append(typeKey);
      }
      return sb.toString();
   }

   @Override
   protected XStream getXStreamObject() {
      return SpringService.getInstance()
                          .getBean("alertPluginMetadataXStream", XStream.class);
   }

   @Override
   protected void initFrom(IXDBSerializable obj) {
      // Unlike AlertPluginInstanceConfig, neither the id nor the version is copied. The three
      // lists are shared with the source rather than copied.
      AlertPluginMetadata newObj = (AlertPluginMetadata) obj;
      setPluginType(newObj.pluginType);
      setDescription(newObj.description);
      setRuleEnabled(newObj.ruleEnabled);
      setNameKey(newObj.nameKey);
      setPluginIdentifiers(newObj.pluginProperties);
      setNotificationRuleProperties(newObj.notificationRuleProperties);
      setNamesMap(newObj.namesMap);
   }

   @Override
   public long getVersion() {
      return version;
   }

   @Override
   public void setVersion(long version) {
      this.version = version;
   }
}
