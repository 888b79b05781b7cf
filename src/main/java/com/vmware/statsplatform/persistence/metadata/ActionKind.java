/*
 * Describes an action kind that XStream reads from an ActionKindDescribe element: a data type,
 * resource and adapter endpoint expressions, and its methods, given as repeated MethodDescribe
 * elements. Unlike the other action classes here, equality and hashing are keyed on dataType
 * rather than on a key field.
 */
package com.vmware.statsplatform.persistence.metadata;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.io.Serializable;
import java.util.List;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * 
 * This is an action data structure class in the action model system. 
 * It is a POJO class.
 *
 */
@XStreamAlias("ActionKindDescribe")
public class ActionKind  implements Serializable {
	/**
	 * Fixed serialization version id; a different value would make earlier serialized instances
	 * fail to deserialize.
	 */
	private static final long serialVersionUID = -2794174334405401634L;

	@XStreamAlias("DataType")
	private String dataType;
	
	@XStreamAlias("ResourceEndpointExpression")
	private String resourceEndpointExpression;
	
	@XStreamAlias("AdapterEndpointExpression")
	private String adapterEndpointExpression;
		
	/**
	 * Each MethodDescribe element directly under the kind becomes one ActionKindMethod in this
	 * list.
	 */
	@XStreamImplicit(itemFieldName = "MethodDescribe")
	private List<ActionKindMethod>  actionMethods;
	
	
	public List<ActionKindMethod> getActionMethods() {
		return actionMethods;
	}


	public void setActionMethods(List<ActionKindMethod> actionMethods) {
		this.actionMethods = actionMethods;
	}


	public String getDataType() {
		return dataType;
	}


	public void setDataType(String dataType) {
		this.dataType = dataType;
	}


	public String getResourceEndpointExpression() {
		return resourceEndpointExpression;
	}


	public void setResourceEndpointExpression(String resourceEndpointExpression) {
		this.resourceEndpointExpression = resourceEndpointExpression;
	}


	public String getAdapterEndpointExpression() {
		return adapterEndpointExpression;
	}


	public void setAdapterEndpointExpression(String adapterEndpointExpression) {
		this.adapterEndpointExpression = adapterEndpointExpression;
	}


	/**
	 * Two kinds are equal when their dataType values match, including when both are null; the
	 * endpoint expressions and methods are ignored.
	 */
	public boolean equals(Object obj) { 
		if (!(obj instanceof ActionKind)) {
			return false; 
		} 
		if (this == obj) { 
			return true; 
		} 
		
		ActionKind rhs = (ActionKind)obj;
		return new EqualsBuilder().append( dataType, rhs.dataType ).isEquals();  
    }  
	
	
	/**
	 * Hashes only dataType, in step with equals, using the odd seed and multiplier that
	 * HashCodeBuilder requires.
	 */
	public int hashCode() {
		return new HashCodeBuilder(107, 207).
				append(this.dataType).   
				toHashCode();  
	}


	/**
	 * The methods list is printed through each ActionKindMethod's own toString.
	 */
	@Override
	public String toString() {
		return "ActionKind [dataType=" + dataType + ", resourceEndpointExpression=" + resourceEndpointExpression
				+ ", adapterEndpointExpression=" + adapterEndpointExpression + ", actionMethods=" + actionMethods
				+ "]";
	}
	
}
