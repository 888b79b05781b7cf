/*
 * Spring factory for an XStream set up to read and write XML for one annotated class. getObject
 * builds an XStream on the StAX driver, plugs in a mapper that capitalizes member names when
 * writing and lowers them when reading, processes objectClass's annotations and registers
 * XDBDocumentIDConverter. objectClass must be injected first, which afterPropertiesSet asserts.
 */
package com.vmware.statsplatform.persistence.util;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.StaxDriver;
import com.thoughtworks.xstream.mapper.Mapper;
import com.thoughtworks.xstream.mapper.MapperWrapper;
import com.vmware.statsplatform.persistence.XDBDocumentIDConverter;

import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;

public class XStreamFactoryBean implements FactoryBean<XStream>, InitializingBean {
  private Class<?> objectClass;

  /**
   * Builds a new XStream on every call; Spring caches the result because isSingleton returns true.
   */
  public XStream getObject() throws Exception {
    XStream xStream = new XStream(new StaxDriver()) {
        protected MapperWrapper wrapMapper(MapperWrapper next) {
          return new CapitalizedFieldMapper(next);
        }
    };

    xStream.processAnnotations(objectClass);
    xStream.registerConverter(new XDBDocumentIDConverter());
    return xStream;
  }

  public Class<?> getObjectType() {
    return XStream.class;
  }

  public boolean isSingleton() {
    return true;
  }

  public void setObjectClass(Class<?> objectClass) {
    this.objectClass = objectClass;
  }

  public void afterPropertiesSet() {
    Assert.notNull(objectClass, "The class supported by XStream must not be null.");
  }

  public static class CapitalizedFieldMapper extends MapperWrapper {

    public CapitalizedFieldMapper(Mapper wrapped) {
      super(wrapped);
    }
    @SuppressWarnings("rawtypes")
	public String serializedMember(Class type, String memberName) {
      // Example: a field resourceId is written as the element ResourceId.
      return StringUtils.capitalize(super.serializedMember(type, memberName));
    }
    @SuppressWarnings("rawtypes")
	public String realMember(Class type, String serialized) {
      // After the wrapped mapper resolves the name, the first letter is lowered again, so
      // ResourceId maps back to resourceId.
      return StringUtils.uncapitalize(super.realMember(type, serialized));
    }
  }
}
