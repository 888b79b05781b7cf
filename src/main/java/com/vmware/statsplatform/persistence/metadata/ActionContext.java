/*
 * Holds one action context that XStream reads from an ActionContextDescribe element: its key, name
 * key, help id, order, method key, cache flag, selection model, automation policy, and its fields.
 * The fields arrive as repeated ActionContextFieldDescribe elements. Identity rests on key alone,
 * matching how Action compares itself.
 */
package com.vmware.statsplatform.persistence.metadata;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.io.Serializable;
import java.util.List;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

@XStreamAlias( "ActionContextDescribe" )
public class ActionContext implements Serializable {
	private static final long serialVersionUID = 2275081424933374485L;
	
	@XStreamAlias( "Key" )
	private String key;
	
	@XStreamAlias( "NameKey" )
	private Integer nameKey;
	
	@XStreamAlias( "HelpId" )
	private String helpId;
	
	/**
	 * Order is a primitive int, unlike the wrapper-typed fields beside it, so it can never be null
	 * and reads as 0 when no value has been set.
	 */
	@XStreamAlias( "Order" )
	private int order;
	
	@XStreamAlias( "MethodKey" )
	private String methodKey;
	
	@XStreamAlias( "UseCachedAdapter" )
	private Boolean useCachedAdapter;
	
	@XStreamAlias( "SelectionModel" )
	private String selectionModel;
	
	@XStreamAlias( "AutomationPolicy" )
	private String automationPolicy;
	
	
	/**
	 * Each ActionContextFieldDescribe element that sits directly under this context becomes one
	 * entry in the list.
	 */
	@XStreamImplicit(itemFieldName = "ActionContextFieldDescribe")
    private List<ActionContextField> fieldCollection;
	
	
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

	public String getHelpId() {
		return helpId;
	}

	public void setHelpId(String helpId) {
		this.helpId = helpId;
	}

	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	public String getMethodKey() {
		return methodKey;
	}

	public void setMethodKey(String methodKey) {
		this.methodKey = methodKey;
	}

	public Boolean getUseCachedAdapter() {
		return useCachedAdapter;
	}

	public void setUseCachedAdapter(Boolean useCachedAdapter) {
		this.useCachedAdapter = useCachedAdapter;
	}
	
	public String getAutomationPolicy() {
		return automationPolicy;
	}

	public void setAutomationPolicy(String automationPolicy) {
		this.automationPolicy = automationPolicy;
	}

	public List<ActionContextField> getFieldCollection() {
		return fieldCollection;
	}

	public void setFieldCollection(List<ActionContextField> fieldCollection) {
		this.fieldCollection = fieldCollection;
	}

	public String getSelectionModel() {
		return selectionModel;
	}

	public void setSelectionModel(String selectionModel) {
		this.selectionModel = selectionModel;
	}

	/**
	 * Only key takes part in the comparison, so contexts with the same key are equal whatever
	 * their order or field list. Null is rejected by the instanceof test.
	 */
	public boolean equals(Object obj) { 
		if (!(obj instanceof ActionContext)) {
			return false; 
		} 
		if (this == obj) { 
			return true; 
		}
		
		ActionContext rhs = (ActionContext)obj;
		return new EqualsBuilder().append( key, rhs.key ).isEquals();  
	}
	
	/**
	 * Uses the same key as equals; 127 and 223 are the odd, non-zero seed and multiplier that
	 * HashCodeBuilder requires.
	 */
	public int hashCode() {
		return new HashCodeBuilder(127, 223).
				append(this.key).   
				toHashCode();  
	}

	/**
	 * The field collection is printed through each ActionContextField's own toString.
	 */
	@Override
	public String toString() {
		return "ActionContext{" + "key='" + key + '\'' + ", nameKey=" + nameKey + ", helpId='" + helpId + '\''
				+ ", order=" + order + ", methodKey='" + methodKey + '\'' + ", useCachedAdapter=" + useCachedAdapter
				+ ", selectionModel=" + selectionModel + ", fieldCollection=" + fieldCollection + '}';
	}
}
