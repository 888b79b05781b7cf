/*
 * Set form of ConfigurationPropertyBase that adds a duplicate flag, included after the inherited
 * fields in equals, hashCode and toString.
 */
package com.vmware.statsplatform.persistence.metadata;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.io.Serializable;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

@XStreamAlias("ConfigurationPropertySetDescribe")
public class ConfigurationPropertySet extends ConfigurationPropertyBase implements Serializable {
  private static final long serialVersionUID = 179263339044329882L;

	/**
	 * Unlike the ComplexMethodInfoSet flag, this one starts as null, and equals treats null as
	 * different from false.
	 */
	@XStreamAlias("IsDupAllowed")
	private Boolean isDupAllowed;

	public Boolean getIsDupAllowed() {
		return isDupAllowed;
	}

	public void setIsDupAllowed(Boolean isDupAllowed) {
		this.isDupAllowed = isDupAllowed;
	}
	
	@Override
	public boolean equals(Object obj) {
		// The getClass test here and in the base makes equality hold only between
		// ConfigurationPropertySet objects.
		if(obj == null || getClass() != obj.getClass()) {
			return false;
		}
		
		if( this == obj) {
			return true;
		}
		
		ConfigurationPropertySet rhs = (ConfigurationPropertySet) obj;
		
		
		return new EqualsBuilder()
			.appendSuper(super.equals(obj))
		 	.append (this.isDupAllowed, rhs.isDupAllowed)
			.isEquals();
		
	}
	
	@Override
	public int hashCode() {
		return new HashCodeBuilder(697, 541)
			.appendSuper(super.hashCode())
			.append(this.isDupAllowed)
				.toHashCode();
	}
	@Override
    public String toString(){
      return super.toString() + " ConfigurationPropertySet [ isDupAllowed=" + this.isDupAllowed + "]";
	}	
}
