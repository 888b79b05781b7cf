/*
 * Persists the configuration of one alert plugin instance: its type, name, description, enabled
 * flag and the resources it covers. It is written to XML through XStream annotations using the
 * Spring-provided XStream bean. The unique key joins the plugin type with the UUID of the document
 * id, so an instance must have an id before it has a key. initFrom overwrites every field except
 * the version from another instance of the same class.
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
import com.vmware.statsplatform.persistence.resource.ResourceIdentifier;
import com.vmware.vcops.platform.common.ObjectType;
import com.vmware.vcops.platform.common.XDBDocumentID;

import java.io.Serializable;
import java.util.List;

@XStreamAlias("AlertPluginInstanceConfig")
public class AlertPluginInstanceConfig extends AbstractSerializableData
                                       implements IGlobalSerializable, Serializable {
   public static final String KEY = "AlertPluginInstanceConfig";

   @XStreamAlias("Version")
   private long version = 0;

   @XStreamAlias("PluginType")
   private String pluginType;

   @XStreamAlias("Name")
   private String name;

   @XStreamAlias("Description")
   private String description;

   /**
    * Boolean rather than boolean, so null means the flag was never set, and isEnabled can return
    * null.
    */
   @XStreamAlias("isEnabled")
   private Boolean enabled;

   /**
    * Implicit collection: each ResourceIdentifier is written directly under the root element, with
    * no wrapping list element.
    */
   @XStreamImplicit
   private List<ResourceIdentifier> resourceIdentifiers;

   public String getName() {
      return name;
   }

   public void setName(String name) {
      this.name = name;
   }

   public String getDescription() {
      return description;
   }

   public void setDescription(String description) {
      this.description = description;
   }

   public Boolean isEnabled() {
      return enabled;
   }

   public void setEnabled(Boolean enabled) {
      this.enabled = enabled;
   }

   public void setPluginType(String pluginType) {
      this.pluginType = pluginType;
   }

   public String getPluginType() {
      return this.pluginType;
   }

   public List<ResourceIdentifier> getResourceIdentifiers() {
      return resourceIdentifiers;
   }

   public void setResourceIdentifiers(List<ResourceIdentifier> resourceIdentifiers) {
      this.resourceIdentifiers = resourceIdentifiers;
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
      // NO_REFERENCES writes repeated objects out in full instead of as references, and the
      // converter handles XDBDocumentID fields.
      XStream xStream = new XStream(streamDriver);
      xStream.processAnnotations(AlertPluginInstanceConfig.class);
      xStream.setMode(XStream.NO_REFERENCES);
      xStream.registerConverter(new XDBDocumentIDConverter());
      return xStream;
   }

   @Override
   public ObjectType getObjectType() {
      return ObjectType.ALERT_PLUGIN_INSTANCE_CONFIG;
   }

   @Override
   public String getUniqueKey() {
      // The last part of the key is the uuid
      XDBDocumentID uuid = getId();
      // For example, type "email" and UUID "u1" give "AlertPluginInstanceConfig.email.u1", and
      // null when the id is unset.
      return constructUniqueKey(this.pluginType, uuid);
   }

   public static String constructUniqueKey(String typeKey, XDBDocumentID uuid) {
      if(uuid == null) {
         return null;
      }

      return constructUniqueKey(typeKey, uuid.getUUID());
   }

   /**
    * A null typeKey or name is appended as the text "null" by StringBuilder.
    */
   public static String constructUniqueKey(String typeKey, String alertPluginName) {
      StringBuilder sb = new StringBuilder("AlertPluginInstanceConfig").append(".")
                                                                       .append(typeKey)
                                                                       .append(".")
                                                                       .append(alertPluginName);
      return sb.toString();

   }

   @Override
   protected XStream getXStreamObject() {
      // Serialization goes through the shared Spring bean, not through a new mapper from
      // getXStream.
      return SpringService.getInstance()
                          .getBean("alertPluginInstanceConfigXStream", XStream.class);
   }

   @Override
   protected void initFrom(IXDBSerializable obj) {
      // The argument must be an AlertPluginInstanceConfig or the cast throws ClassCastException.
      // The id is copied, the version is not, and the resource list is shared rather than copied.
      AlertPluginInstanceConfig newObj = (AlertPluginInstanceConfig) obj;
      setId(newObj.getId());
      setName(newObj.getName());
      setDescription(newObj.description);
      setEnabled(newObj.isEnabled());
      setPluginType(newObj.getPluginType());
      setResourceIdentifiers(newObj.resourceIdentifiers);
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
