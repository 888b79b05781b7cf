/*
 * Stores one map from string keys to sets of template conditions as a single persisted document.
 * The unique key is always "RelationEmailTemplate", so only one instance exists per store. It is
 * written to XML through XStream annotations using the Spring-provided XStream bean. With no class
 * alias, the root element uses XStream's default class naming.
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
import java.util.Set;

public class EmailTemplateRelationData extends AbstractSerializableData
      implements IGlobalSerializable, Serializable {

   public static final String KEY = "RelationEmailTemplate";

   @XStreamAlias("Version")
   private long version = 0;

   /**
    * Implicit map: entries are written directly under the root element with no wrapping element.
    */
   @XStreamImplicit
   private Map<String, Set<TemplateCondition>> templateRules;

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
      xStream.processAnnotations(EmailTemplateRelationData.class);
      xStream.setMode(XStream.NO_REFERENCES);
      xStream.registerConverter(new XDBDocumentIDConverter());
      return xStream;
   }

   /**
    * Constant key, so saving any instance replaces the single stored one.
    */
   public static String constructUniqueKey() {
      return KEY;
   }

   @Override
   public ObjectType getObjectType() {
      return ObjectType.EMAIL_TEMPLATE_RELATION;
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
   public void setVersion(long version) {
      this.version = version;
   }

   @Override
   protected XStream getXStreamObject() {
      // The bean name starts with a capital letter, unlike the other plugin documents' bean names.
      return SpringService.getInstance()
                          .getBean("EmailTemplateRelationDataXStream", XStream.class);
   }

   @Override
   protected void initFrom(IXDBSerializable obj) {
      // The map is shared with the source rather than copied, and the version is not copied.
      EmailTemplateRelationData newObj = (EmailTemplateRelationData) obj;
      setId(newObj.getId());
      setTemplateRules(newObj.getTemplateRules());
   }

   public Map<String, Set<TemplateCondition>> getTemplateRules() {
      return templateRules;
   }

   public void setTemplateRules(Map<String, Set<TemplateCondition>> templateRules) {
      this.templateRules = templateRules;
   }
}
