/*
 * Describes a method result for XStream mapping: required, deprecated and case-sensitive flags
 * plus slots for a resource reference and for simple or complex info in single, list, set or map
 * form. It carries no key, so equals and hashCode cover all eleven instance fields and any change
 * to one alters both. Nested members are compared through their own equals, so
 * methodResourceReference matches by its key only. toString lists the same fields in the same
 * order.
 */
package com.vmware.statsplatform.persistence.metadata;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.io.Serializable;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * Maps to the MethodResultDescribe element; its child aliases match the parameter descriptor's,
 * without Key or NameKey.
 */
@XStreamAlias( "MethodResultDescribe" )
public class MethodResult implements Serializable {

	private static final long serialVersionUID = 2489239886455237481L;

	/**
	 * Boxed flag: null, false and true are three distinct values, and EqualsBuilder treats a null
	 * flag as unequal to false.
	 */
	@XStreamAlias("IsRequired")
	private Boolean isRequired;

	@XStreamAlias("IsDeprecated")
	private Boolean isDeprecated;

	@XStreamAlias("IsCaseSensitive")
	private Boolean isCaseSensitive;

	/**
	 * Every field here is mutable and feeds hashCode, so modifying an instance after adding it to
	 * a hash set or using it as a map key leaves it under a stale hash.
	 */
	@XStreamAlias("MethodResourceReferenceDescribe")
	private MethodResourceReference methodResourceReference;

	@XStreamAlias("SimpleMethodInfoDescribe")
	private SimpleMethodInfo simpleMethodInfo;

	@XStreamAlias("SimpleMethodInfoListDescribe")
	private SimpleMethodInfoList simpleMethodInfoList; 

	@XStreamAlias("SimpleMethodInfoSetDescribe")
	private SimpleMethodInfoSet simpleMethodInfoSet;

	@XStreamAlias("ComplexMethodInfoDescribe")
	private ComplexMethodInfo complexMethodInfo;

	@XStreamAlias("ComplexMethodInfoListDescribe")
	private ComplexMethodInfoList complexMethodInfoList; 
	
	@XStreamAlias("ComplexMethodInfoSetDescribe")
	private ComplexMethodInfoSet complexMethodInfoSet;

	@XStreamAlias("ComplexMethodInfoMapDescribe")
	private ComplexMethodInfoMap complexMethodInfoMap;
	
	
	public Boolean getIsRequired() {
		return isRequired;
	}

	public void setIsRequired(Boolean isRequired) {
		this.isRequired = isRequired;
	}

	public Boolean getIsDeprecated() {
		return isDeprecated;
	}

	public void setIsDeprecated(Boolean isDeprecated) {
		this.isDeprecated = isDeprecated;
	}

	public Boolean getIsCaseSensitive() {
		return isCaseSensitive;
	}

	public void setIsCaseSensitive(Boolean isCaseSensitive) {
		this.isCaseSensitive = isCaseSensitive;
	}

	public MethodResourceReference getMethodResourceReference() {
		return methodResourceReference;
	}

	public void setMethodResourceReference(
			MethodResourceReference methodResourceReference) {
		this.methodResourceReference = methodResourceReference;
	}

	public SimpleMethodInfo getSimpleMethodInfo() {
		return simpleMethodInfo;
	}

	public void setSimpleMethodInfo(SimpleMethodInfo simpleMethodInfo) {
		this.simpleMethodInfo = simpleMethodInfo;
	}

	public SimpleMethodInfoList getSimpleMethodInfoList() {
		return simpleMethodInfoList;
	}

	public void setSimpleMethodInfoList(SimpleMethodInfoList simpleMethodInfoList) {
		this.simpleMethodInfoList = simpleMethodInfoList;
	}

	public SimpleMethodInfoSet getSimpleMethodInfoSet() {
		return simpleMethodInfoSet;
	}

	public void setSimpleMethodInfoSet(SimpleMethodInfoSet simpleMethodInfoSet) {
		this.simpleMethodInfoSet = simpleMethodInfoSet;
	}

	public ComplexMethodInfo getComplexMethodInfo() {
		return complexMethodInfo;
	}

	public void setComplexMethodInfo(ComplexMethodInfo complexMethodInfo) {
		this.complexMethodInfo = complexMethodInfo;
	}

	public ComplexMethodInfoList getComplexMethodInfoList() {
		return complexMethodInfoList;
	}

	public void setComplexMethodInfoList(
			ComplexMethodInfoList complexMethodInfoList) {
		this.complexMethodInfoList = complexMethodInfoList;
	}

	public ComplexMethodInfoSet getComplexMethodInfoSet() {
		return complexMethodInfoSet;
	}

	public void setComplexMethodInfoSet(ComplexMethodInfoSet complexMethodInfoSet) {
		this.complexMethodInfoSet = complexMethodInfoSet;
	}

	public ComplexMethodInfoMap getComplexMethodInfoMap() {
		return complexMethodInfoMap;
	}

	public void setComplexMethodInfoMap(ComplexMethodInfoMap complexMethodInfoMap) {
		this.complexMethodInfoMap = complexMethodInfoMap;
	}
	
	public boolean equals(Object obj) {
		// Rejects null and other types before the identity shortcut.
		if (!(obj instanceof MethodResult)){
			return false;
		}
		if (this == obj){
			return true;
		}

		MethodResult rhs =(MethodResult) obj;
		
		// Compares each field pair with a null-safe equals and reports false once any pair
		// differs; a field added to the class must be appended here and in hashCode alike so that
		// equal results keep hashing the same.
		return new EqualsBuilder().
				append(this.isRequired, rhs.isRequired).
				append(this.isDeprecated, rhs.isDeprecated).
				append(this.isCaseSensitive, rhs.isCaseSensitive).
				append(this.methodResourceReference, rhs.methodResourceReference).
				append(this.simpleMethodInfo, rhs.simpleMethodInfo).
				append(this.simpleMethodInfoList, rhs.simpleMethodInfoList).
				append(this.simpleMethodInfoSet, rhs.simpleMethodInfoSet).
				append(this.complexMethodInfo, rhs.complexMethodInfo).
				append(this.complexMethodInfoList, rhs.complexMethodInfoList).
				append(this.complexMethodInfoSet, rhs.complexMethodInfoSet).
				append(this.complexMethodInfoMap, rhs.complexMethodInfoMap).
				isEquals();
	}
	
	
	public int hashCode(){
		// Starts at 167 and, for each field in turn, multiplies the running total by 267 and adds
		// the field's hash (0 for null, Boolean.TRUE gives 1231), wrapping on int overflow; both
		// seeds must stay odd for HashCodeBuilder.
		return new HashCodeBuilder(167,267).
				append(this.isRequired).
				append(this.isDeprecated).
				append(this.isCaseSensitive).
				append(this.methodResourceReference).
				append(this.simpleMethodInfo).
				append(this.simpleMethodInfoList).
				append(this.simpleMethodInfoSet).
				append(this.complexMethodInfo).
				append(this.complexMethodInfoList).
				append(this.complexMethodInfoSet).
				append(this.complexMethodInfoMap).
				toHashCode();

	}
	
	
	/**
	 * Prints every field, nesting each member's own toString; null members appear as "null".
	 */
	public String toString(){
		return	"MethodResult [" + 
				"isRequired="	+ isRequired	+
				", isDeprecated=" + isDeprecated +
				", isCaseSensitive=" + isCaseSensitive +
				", methodResourceReference=" + methodResourceReference +
				", simpleMethodInfo=" + simpleMethodInfo +
				", simpleMethodInfoList=" + simpleMethodInfoList +
				", simpleMethodInfoSet=" + simpleMethodInfoSet +
				", complexMethodInfo=" + complexMethodInfo +
				", complexMethodInfoList=" + complexMethodInfoList +
				", complexMethodInfoSet=" + complexMethodInfoSet +
				", complexMethodInfoMap=" + complexMethodInfoMap +
				"]";
	}
	
	
}
