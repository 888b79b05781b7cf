/*
 * Holds one action description that XStream reads from an ActionDescribe element: its key, action
 * type, endpoint expressions, visibility and recommendation flags, and its resource and action
 * contexts. The contexts appear as repeated sibling elements rather than inside a wrapper element.
 * Equality and hashing depend only on the key, so two actions with the same key are equal even
 * when every other field differs.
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
 * This is one of the data structure classes in the action model system. 
 * It is a POJO class.
 *
 */
@XStreamAlias( "ActionDescribe" )
public class Action implements Serializable {

	/**
	 * Fixed version id for Java serialization; changing it makes previously serialized instances
	 * fail to deserialize.
	 */
	private static final long serialVersionUID = -2794174335405401634L;
	
	@XStreamAlias( "Key" )
	private String key;
	
	@XStreamAlias( "ActionType" )
	private String actionType;
	
	@XStreamAlias( "ResourceEndpointExpression" )
	private String resourceEndpointExpression;
	
	@XStreamAlias( "AdapterEndpointExpression" )
	private String adapterEndpointExpression;
	
	@XStreamAlias( "Hidden" )
	private Boolean hidden;
	
	@XStreamAlias( "CanRecommend" )
	private Boolean canRecommend;
	
	/**
	 * The implicit collection maps each ResourceContextDescribe element directly under the action
	 * to one list entry, with no enclosing collection element in the XML.
	 */
	@XStreamImplicit(itemFieldName = "ResourceContextDescribe")
    private List<ResourceContext> resourceContextCollection;
	
	@XStreamImplicit(itemFieldName = "ActionContextDescribe")
	private List<ActionContext> actionContextCollection;
	
	
	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getActionType() {
		return actionType;
	}

	public void setActionType(String actionType) {
		this.actionType = actionType;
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

	public Boolean getHidden() {
		return hidden;
	}

	public void setHidden(Boolean hidden) {
		this.hidden = hidden;
	}

	public void setCanRecommend(Boolean canRecommend) {
		this.canRecommend = canRecommend;
	}
	
	public Boolean getCanRecommend() {
		return canRecommend;
	}

	public List<ResourceContext> getResourceContextCollection() {
		return resourceContextCollection;
	}

	public void setResourceContextCollection(
			List<ResourceContext> resourceContextCollection) {
		this.resourceContextCollection = resourceContextCollection;
	}

	public List<ActionContext> getActionContextCollection() {
		return actionContextCollection;
	}

	public void setActionContextCollection(
			List<ActionContext> actionContextCollection) {
		this.actionContextCollection = actionContextCollection;
	}

	/**
	 * Compares only key. The instanceof test also rejects null, and two actions whose keys are
	 * both null compare as equal.
	 */
	public boolean equals(Object obj) { 
		if (!(obj instanceof Action)) {
			return false; 
		} 
		if (this == obj) { 
			return true; 
		}
		
		Action rhs = (Action)obj;
		return new EqualsBuilder().append( key, rhs.key ).isEquals();  
	}  
	
	/**
	 * Hashes the same single field that equals compares, which keeps equal actions in the same
	 * hash bucket. HashCodeBuilder needs an odd, non-zero seed and multiplier, and 109 and 211
	 * both meet that.
	 */
	public int hashCode() {
		return new HashCodeBuilder(109, 211).
				append(this.key).   
				toHashCode();  
	}

	/**
	 * Both context lists are printed through their elements' own toString, so the output grows
	 * with the number of nested contexts.
	 */
	@Override
	public String toString() {
		return "Action{" + "key='" + key + '\'' + ", actionType=" + actionType
				+ ", resourceEndpointExpression='" + resourceEndpointExpression + '\'' + ", adapterEndpointExpression='"
				+ adapterEndpointExpression + '\'' + ", hidden=" + hidden + ", canRecommend=" + canRecommend
				+ ", resourceContextCollection=" + resourceContextCollection + ", actionContextCollection="
				+ actionContextCollection + '}';
	}
}
