/*
 * Describes one method of an action kind, read by XStream from a MethodDescribe element. It holds
 * a key, a name and name key, the adapter and resource kinds, an executable, parameters, a result,
 * declared exceptions, metadata, and columns. Parameters, exceptions, metadata and columns arrive
 * as repeated sibling elements, while the result is a single nested element. Equality and hashing
 * use only the key.
 */
package com.vmware.statsplatform.persistence.metadata;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.io.Serializable;
import java.util.List;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * This is one of the data structure classes in the action model system. 
 * It is a POJO class. It is used in the ActionKind class.
 *
 */
@XStreamAlias( "MethodDescribe" )
public class ActionKindMethod implements Serializable {
	private static final long serialVersionUID = 2275081424933374387L;
	
	@XStreamAlias( "Key" )
	private String key;
	
	@XStreamAlias( "Name" )
	private String name;
	
	/**
	 * An Integer rather than an int, so a missing name key stays null and can be told apart from
	 * zero.
	 */
	@XStreamAlias( "NameKey" )
	private Integer nameKey;
	
	@XStreamAlias( "AdapterKind" )
	private String adapterKind;
	
	@XStreamAlias( "ResourceKind" )
	private String resourceKind;
	
	@XStreamAlias( "Executable" )
	private String executable;

	/**
	 * Each ParameterDescribe element directly under the method becomes one list entry; the list
	 * order follows the element order in the XML.
	 */
	@XStreamImplicit(itemFieldName = "ParameterDescribe")
    private List<MethodParameter> parameterCollection;
	
	/**
	 * A single nested MethodResultDescribe element maps to this one object, unlike the repeated
	 * elements around it.
	 */
	@XStreamAlias( "MethodResultDescribe" )
    private MethodResult methodResult;
	
	/**
	 * Each Exception element's text becomes one plain string in this list; no typed exception
	 * objects are built.
	 */
	@XStreamImplicit(itemFieldName = "Exception")
    private List<String> exceptionCollection;
	
	@XStreamImplicit(itemFieldName = "MetadataDescribe")
    private List<ActionKindMetadata> metadataCollection;
	
	@XStreamImplicit(itemFieldName = "ColumnDescribe")
    private List<MethodColumn> columnCollection;
	
	
	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Integer getNameKey() {
		return nameKey;
	}

	public void setNameKey(Integer nameKey) {
		this.nameKey = nameKey;
	}

	public List<MethodParameter> getParameterCollection() {
		return parameterCollection;
	}

	public void setParameterCollection(List<MethodParameter> parameterCollection) {
		this.parameterCollection = parameterCollection;
	}
	
	public MethodResult getMethodResult() {
		return methodResult;
	}
	
	public void setMethodResult(MethodResult methodResult) {
		this.methodResult = methodResult;
	}
	
	public List<String> getExceptionCollection() {
		return exceptionCollection;
	}

	public void setExceptionCollection(List<String> exceptionCollection) {
		this.exceptionCollection = exceptionCollection;
	}

	public List<ActionKindMetadata> getMetadataCollection() {
		return metadataCollection;
	}

	public void setMetadataCollection(List<ActionKindMetadata> metadataCollection) {
		this.metadataCollection = metadataCollection;
	}

	public List<MethodColumn> getColumnCollection() {
		return columnCollection;
	}

	public void setColumnCollection(List<MethodColumn> columnCollection) {
		this.columnCollection = columnCollection;
	}

	public String getAdapterKind() {
		return adapterKind;
	}

	public void setAdapterKind(String adapterKind) {
		this.adapterKind = adapterKind;
	}

	public String getResourceKind() {
		return resourceKind;
	}

	public void setResourceKind(String resourceKind) {
		this.resourceKind = resourceKind;
	}

	public String getExecutable() {
		return executable;
	}

	public void setExecutable(String executable) {
		this.executable = executable;
	}

	/**
	 * Only key is compared, so methods with the same key are equal even when their parameters or
	 * results differ; two null keys also compare as equal.
	 */
	public boolean equals(Object obj) { 
		if (!(obj instanceof ActionKindMethod)) {
			return false; 
		} 
		if (this == obj) { 
			return true;  
		} 
		ActionKindMethod rhs = (ActionKindMethod)obj;
        return new EqualsBuilder().append( key, rhs.key ).isEquals();  
	}  
	
	
	/**
	 * Hashes only key, consistent with equals, using 113 and 213, which are odd as HashCodeBuilder
	 * requires.
	 */
	public int hashCode() {
		return new HashCodeBuilder(113, 213).
				append(this.key).   
				toHashCode();  
	}

	/**
	 * The nested collections and the result are printed through their elements' own toString
	 * methods.
	 */
	@Override
	public String toString() {
		return "ActionKindMethod [key=" + key + ", name=" + name + ", nameKey=" + nameKey + ", parameterCollection="
				+ parameterCollection + ", methodResult=" + methodResult + ", exceptionCollection="
				+ exceptionCollection + ", metadataCollection=" + metadataCollection + ", columnCollection="
				+ columnCollection + "]";
	}
	
}
