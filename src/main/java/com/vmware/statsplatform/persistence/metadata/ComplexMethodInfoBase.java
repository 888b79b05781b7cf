/*
 * Holds a data type name and a list of ActionKindMetadata entries that XStream reads and writes,
 * and gives value equality on those two fields. ComplexMethodInfo, ComplexMethodInfoList,
 * ComplexMethodInfoMap and ComplexMethodInfoSet extend it. equals and hashCode use the same two
 * fields, so they stay consistent.
 */
package com.vmware.statsplatform.persistence.metadata;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.io.Serializable;
import java.util.List;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

public class ComplexMethodInfoBase  implements Serializable {
	private static final long serialVersionUID = 355068294444201426L;

	@XStreamAlias("DataType")
	private String dataType;
	/**
	 * Implicit list: each entry is written as its own Metadata element directly inside the parent,
	 * with no wrapping element.
	 */
	@XStreamImplicit(itemFieldName = "Metadata")
	private List<ActionKindMetadata> metadataCollection;

	
	/**
	 * @return the dataType
	 */
	public String getDataType() {
		return dataType;
	}

	/**
	 * @param dataType the dataType to set
	 */
	public void setDataType(String dataType) {
		this.dataType = dataType;
	}

	/**
	 * @return the metadataCollection
	 */
	public List<ActionKindMetadata> getMetadataCollection() {
		return metadataCollection;
	}

	/**
	 * @param metadataCollection the metadataCollection to set
	 */
	public void setMetadataCollection(List<ActionKindMetadata> metadataCollection) {
		this.metadataCollection = metadataCollection;
	}


	@Override
	public boolean equals(Object obj) {
		// The getClass test keeps a subclass instance from ever equalling a base or sibling
		// instance, even when the fields match.
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}

		if (this == obj) {
			return true;
		}

		ComplexMethodInfoBase rhs = (ComplexMethodInfoBase) obj;

		return new EqualsBuilder()
			.append(this.dataType, rhs.dataType)
			.append(this.metadataCollection, rhs.metadataCollection)
			.isEquals();
	}

	@Override
	public int hashCode() {
		// With both fields null this gives 131 * 231 * 231 = 6990291. The list is hashed through
		// List.hashCode, so element order changes the result.
		return new HashCodeBuilder(131, 231).append(this.dataType)
				.append(this.metadataCollection).toHashCode();
	}
	
	
	@Override
	public String toString() {
		return "ComplexMethodInfoBase [dataType=" + dataType
				+ ", metadataCollection=" + metadataCollection + "]";
	}
}
