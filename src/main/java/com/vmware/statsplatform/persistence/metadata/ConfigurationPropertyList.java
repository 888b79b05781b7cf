/*
 * List form of ConfigurationPropertyBase with no fields of its own. It inherits equals, which
 * matches only other ConfigurationPropertyList objects.
 */
package com.vmware.statsplatform.persistence.metadata;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.io.Serializable;

import org.apache.commons.lang.builder.HashCodeBuilder;

@XStreamAlias("ConfigurationPropertyListDescribe")
public class ConfigurationPropertyList extends ConfigurationPropertyBase implements Serializable {
  private static final long serialVersionUID = 776225342337952456L;
	
	@Override
    public int hashCode() {
        // Gives 663 * 883 + super.hashCode(), so it differs from the base hash for the same
        // fields.
        return new HashCodeBuilder(663, 883).appendSuper(super.hashCode()).toHashCode();
    }
	@Override
    public String toString(){
      return super.toString() + " ConfigurationPropertyList []";
	}	
}
