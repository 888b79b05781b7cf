/*
 * Persists a named email template whose text is marked as either HTML or plain. It is written to
 * XML through XStream annotations using the Spring-provided XStream bean. The unique key is built
 * from the UUID of the document id, so the id must be set before getUniqueKey is called.
 */
package com.vmware.statsplatform.persistence.plugin;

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
import com.vmware.vcops.platform.common.XDBDocumentID;

import java.io.Serializable;

@XStreamAlias("EmailTemplate")
public class EmailTemplateData extends AbstractSerializableData
      implements IGlobalSerializable, Serializable {

   public static final String KEY = "EmailTemplate";

   @XStreamAlias("Version")
   private long version = 0;

   @XStreamAlias("Name")
   private String name;  //Template name
   
   @XStreamAlias("IsHtml") 
   private boolean isHtml;  // whether the mail content is html data

   @XStreamAlias("Template")
   private String template;  // All mail contents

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
      xStream.processAnnotations(EmailTemplateData.class);
      xStream.setMode(XStream.NO_REFERENCES);
      xStream.registerConverter(new XDBDocumentIDConverter());
      return xStream;
   }

   /**
    * Plain concatenation, so id "u1" gives "EmailTemplate.u1" and a null id gives
    * "EmailTemplate.null".
    */
   public static String constructUniqueKey(String id) {
      return "EmailTemplate" + "." + id;
   }

   @Override
   public ObjectType getObjectType() {
      return ObjectType.EMAIL_TEMPLATE;
   }

   @Override
   public String getUniqueKey() {
      // Requires an id: with none set, getUUID is called on null and throws.
      XDBDocumentID xDBDocumentId = getId();

      return constructUniqueKey(xDBDocumentId.getUUID());
   }

   @Override
   public long getVersion() {
      return version;
   }

   @Override
   public void setVersion(long version) {
      this.version = version;
   }

   /**
    * Serialization uses the shared "emailTemplateDataXStream" bean.
    */
   @Override
   protected XStream getXStreamObject() {
      return SpringService.getInstance().getBean("emailTemplateDataXStream",
            XStream.class);
   }

   @Override
   protected void initFrom(IXDBSerializable obj) {
      // The argument must be an EmailTemplateData. This copies the id, name, HTML flag and
      // template, but not the version.
      EmailTemplateData newObj = (EmailTemplateData) obj;
      setId(newObj.getId());
      setName(newObj.getName());
      setHtml(newObj.isHtml());
      setTemplate(newObj.getTemplate());
   }

   public String getName() {
      return name;
   }

   public void setName(String name) {
      this.name = name;
   }

   public boolean isHtml() {
      return isHtml;
   }

   public void setHtml(boolean isHtml) {
      this.isHtml = isHtml;
   }

   public String getTemplate() {
      return template;
   }

   public void setTemplate(String template) {
      this.template = template;
   }

}
