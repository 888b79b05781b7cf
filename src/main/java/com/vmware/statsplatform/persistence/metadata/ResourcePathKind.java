package com.vmware.statsplatform.persistence.metadata;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.io.Serializable;

/**
 *<pre><code>
 "ResourcePathKind": {
    "declared": {
        "resourceKindId": 16787,
        "name": "ResourcePathKind",
        "key": "ResourcePathKind",
        "adapterKindId": 20000,
        "nameKey": 0,
        "deleteAction": "UNSUPPORTED",
        "describeVersion": 16787,
        "hidden": true,
        "maximumSupportedInstances": -1,
        "propogationLevel": 0,
        "attribute": [{
            "type": "STRING",
            "required": true,
            "readOnly": false,
            "isPartOfUniqueness": true,
            "key": "resourcePath",
            "hidden": true
        }, {
            "type": "STRING",
            "required": true,
            "readOnly": false,
            "isPartOfUniqueness": false,
            "key": "targetResources",
            "hidden": true
        }],
        "relationship": [],
        "hidden": true
    }
}
       	</code></pre>
 * 
 * 
 */
@XStreamAlias("ResourcePathKindDescribe" )
public class ResourcePathKind implements Serializable
{
	/**
	 * Changing this value makes previously serialized instances unreadable.
	 */
	private static final long	serialVersionUID	= 9112607167126857548L;

	/**
	 * These aliases match the attribute keys resourcePath and targetResources in the kind
	 * description.
	 */
	@XStreamAlias("resourcePath" )
	private String  resourcePathString    			=null;
	@XStreamAlias("targetResources" )
	private String  targetResources    				=null;
	/**
	 * The alias keeps the "propogationLevel" spelling used in the serialized form, so it must stay
	 * as is. Instances created with new start at 1000.
	 */
	@XStreamAlias("propogationLevel" )
	private int  maxPropogationLevelOfWildCard    	  =1000;
	
	
	/**
	 * @return the resourcePathString
	 */
	public String getResourcePathString() {
		return resourcePathString;
	}
	
	/**
	 * @param resourcePathString the resourcePathString to set
	 */
	public void setResourcePathString(String resourcePathString) {
		this.resourcePathString = resourcePathString;
	}
	
	/**
	 * @return the targetResources
	 */
	public String getTargetResources() {
		return targetResources;
	}
	
	/**
	 * @param targetResources the targetResources to set
	 */
	public void setTargetResources(final String targetResources) {
		this.targetResources = targetResources;
	}
	/**
	 * @return the maxPropogationLevelOfWildCard
	 */
	public int getMaxPropogationLevelOfWildCard() {
		return maxPropogationLevelOfWildCard;
	} 
	/**
	 * @param maxPropogationLevelOfWildCard the maxPropogationLevelOfWildCard to set
	 */
	public void setMaxPropogationLevelOfWildCard(int maxPropogationLevelOfWildCard) {
		// No range check is done here; any int, including negative, is stored.
		this.maxPropogationLevelOfWildCard = maxPropogationLevelOfWildCard;
	}
	
	
}
