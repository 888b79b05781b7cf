/*
 * Matches a resource when any of its identifier values contains the match string, compared in
 * lower case; a missing or empty identifier list never matches.
 */
package com.vmware.statsplatform.persistence.utility.resource.search;

import com.vmware.statsplatform.persistence.resource.ResourceIdentifier;
import com.vmware.statsplatform.persistence.resource.ResourceKey;
import com.vmware.vcops.platform.common.XDBDocumentID;

import java.util.Iterator;
import java.util.List;

public class ResourceIdentifierCriteriaFilter extends
		AbstractResourceCriteriaFilter {

	public ResourceIdentifierCriteriaFilter(String matchString) {
		super(matchString);
	}

	@Override
	public boolean filterResource(XDBDocumentID docId, ResourceKey key) {
		
		List<ResourceIdentifier> ids = key.getResourceIds() ;
		
		if(ids != null  && ids.size() > 0 )
		{
	        Iterator<ResourceIdentifier> iter = ids.iterator();
	        boolean match = false;
	        // The loop stops at the first hit. For example, match string "vm-12", already
	        // lowercased by the base class, matches the value "VM-123".
	        while (!match && iter.hasNext())
	        {
	            match = iter.next().getValue().toLowerCase().contains(matchString);
	        }
	        
	        return match ;
		}
		
		
		return false;
	}
}
