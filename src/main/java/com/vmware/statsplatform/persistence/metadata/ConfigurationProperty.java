package com.vmware.statsplatform.persistence.metadata;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.io.Serializable;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
* "Key"  : Key of the Configuration Property
* "NameKey" : Name of the Configuration Property
* "Datatype" : Configuration Property data type
* "Is Key" : Is this Configuration Property a key
* "Is Required" : Is this Configuration Property required
* "Is Deprecated" : Is this Configuration Property deprecated
* "Is Volatile" : Is this Configuration Property is volatile in nature
* "Is Case Sensitive" : Is the Configuration Property value case sensitive
* "Is Link" : Is this Configuration Property is user specified link
* "Is Linkable" : Can the linked value be same as displayed value
* "VolatileInstance" : Instance of Volatile property. Cleanup will happen as  "<XPath>:<XPath instance  matching with >"
*/
@XStreamAlias("ConfigurationPropertyDescribe")
public class ConfigurationProperty extends ConfigurationPropertyBase implements Serializable {
  private static final long serialVersionUID = 561471411064722142L;
  
	/**
	 * IsKey lives only in this subclass, so the List and Set variants never carry it.
	 */
	@XStreamAlias("IsKey")
  private Boolean isKey;

	public Boolean getIsKey() {
		return isKey;
	}

	public void setIsKey(Boolean isKey) {
		this.isKey = isKey;
	}
  
	/**
	 * The exact-class check comes first, then the base fields through appendSuper, then isKey. A
	 * null isKey differs from false.
	 */
	@Override
	public boolean equals(Object obj) {
		if(obj == null || getClass() != obj.getClass()) {
			return false;
		}
		
		if( this == obj) {
			return true;
		}
		
		ConfigurationProperty rhs = (ConfigurationProperty) obj;
		return new EqualsBuilder()
			.appendSuper(super.equals(obj))
		 	.append (this.isKey, rhs.isKey)
			.isEquals();
	}
	
	@Override
	public int hashCode() {
		return new HashCodeBuilder(453, 187)
			.appendSuper(super.hashCode())
			.append (this.isKey)
			.toHashCode();
	}

	/**
	 * The base string already covers every shared field, including volatileInstance.
	 */
	@Override
  public String toString() {
      return super.toString() + " ConfigurationProperty [ isKey=" + isKey + "]";
  }  
}
