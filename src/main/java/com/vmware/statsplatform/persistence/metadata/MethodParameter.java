/*
 * Describes one method parameter for XStream mapping: a string key, an integer name key, required,
 * deprecated and case-sensitive flags, and slots for a resource reference and for simple or
 * complex info in single, list, set or map form. Identity is the string key alone, since equals
 * and hashCode read nothing else. Two parameters with the same key but different flags or info are
 * therefore equal and hash alike. toString prints every field, nesting each member's own toString.
 */
package com.vmware.statsplatform.persistence.metadata;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.io.Serializable;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * Maps to the ParameterDescribe element; each field alias below names the child element it is read
 * from and written to.
 */
@XStreamAlias( "ParameterDescribe" )
public class MethodParameter implements Serializable {

	private static final long serialVersionUID = -3726125069742459200L;
	
	/**
	 * Sole input to equals and hashCode, so changing it while the object sits in a hash set or is
	 * a map key leaves it filed under its old hash.
	 */
	@XStreamAlias("Key")
	private String key;

	@XStreamAlias("NameKey")
	private Integer nameKey;

	/**
	 * Flags are boxed Booleans, so null is possible and distinct from false; callers that unbox
	 * them must check for null first.
	 */
	@XStreamAlias("IsRequired")
	private Boolean isRequired;

	@XStreamAlias("IsDeprecated")
	private Boolean isDeprecated;

	@XStreamAlias("IsCaseSensitive")
	private Boolean isCaseSensitive;

	/**
	 * The following fields each hold one form of the parameter's type description; nothing in this
	 * class ties them together, so any number of them may be set or left null.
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
	
	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public Integer getNameKey() {
		return nameKey;
	}

	public void setNameKey(Integer nameKey) {
		this.nameKey = nameKey;
	}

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
		// The instanceof test also returns false for null, before the identity shortcut is
		// reached.
		if (!(obj instanceof MethodParameter)){
			return false;
		}
		if (this == obj){
			return true;
		}

		MethodParameter rhs =(MethodParameter) obj;
		
		// EqualsBuilder compares the keys with a null-safe equals, so two parameters whose keys
		// are both null count as equal.
		return new EqualsBuilder().
				append(this.key, rhs.key).
				isEquals();
	}
	
	
	public int hashCode(){
		// Hashes the key only, matching equals; with a null key the result is the seed product 157
		// * 257 = 40349, and both seeds must stay odd because HashCodeBuilder rejects even ones.
		return new HashCodeBuilder(157,257).
				append(this.key).
				toHashCode();

	}
	
	
	/**
	 * Lists every field, not just the key, so two equal parameters can print differently; null
	 * fields appear as "null".
	 */
	public String toString(){
		return	"MethodParameter [" + 
				"key=" + key + 
				", nameKey=" + nameKey +
				", isRequired="	+ isRequired	+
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
