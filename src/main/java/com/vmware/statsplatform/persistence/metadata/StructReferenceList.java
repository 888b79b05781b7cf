/*
 * Marks a base reference as the list kind for XStream and adds no fields, so the inherited
 * exact-class equals decides equality.
 */
package com.vmware.statsplatform.persistence.metadata;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.io.Serializable;

import org.apache.commons.lang.builder.HashCodeBuilder;

@XStreamAlias("StructReferenceListDescribe")
public class StructReferenceList extends StructReferenceBase implements Serializable {
	private static final long serialVersionUID = 555812857231937605L;

	@Override
	public int hashCode() {
		// Folds the base hash into a builder with its own odd seeds.
		return new HashCodeBuilder(269, 781).appendSuper(super.hashCode()).toHashCode();
	}
	
	@Override
	public String toString() {
		return super.toString() + " StructReferenceList []";
	}
}
