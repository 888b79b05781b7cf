/*
 * Maps one datatype name to and from XML through XStream. Equality and hashing depend on that
 * single value.
 */
package com.vmware.statsplatform.persistence.metadata;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.io.Serializable;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * Names the datatype a struct kind derives from.
 */
@XStreamAlias("BaseReferenceDescribe")
public class BaseReference implements Serializable {

	private static final long serialVersionUID = 4409825771355012607L;

	@XStreamAlias("Datatype")
	private String datatype;

	public String getDatatype() {
		return datatype;
	}

	public void setDatatype(String datatype) {
		this.datatype = datatype;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		if (!(obj instanceof BaseReference)) {
			return false;
		}
		// Compares the datatype null-safely, so two references with no datatype are equal.
		return new EqualsBuilder().append(datatype, ((BaseReference) obj).datatype).isEquals();
	}

	@Override
	public int hashCode() {
		return new HashCodeBuilder().append(datatype).toHashCode();
	}
}
