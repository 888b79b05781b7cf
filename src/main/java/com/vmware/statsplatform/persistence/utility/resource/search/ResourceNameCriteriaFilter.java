/*
 * Compares the resource name with the lowercased match string using the chosen operator,
 * defaulting to a text contains test.
 */
package com.vmware.statsplatform.persistence.utility.resource.search;

import com.vmware.statsplatform.persistence.resource.ResourceKey;
import com.vmware.vcops.platform.api.model.alarm.query.QueryCompareOperator;
import com.vmware.vcops.platform.common.XDBDocumentID;

public class ResourceNameCriteriaFilter extends
		AbstractResourceCriteriaFilter {

	QueryCompareOperator operator = QueryCompareOperator.CONTAINS_TXT;
	public ResourceNameCriteriaFilter(String matchString) {
		super(matchString);
	}

	public ResourceNameCriteriaFilter(String matchString, QueryCompareOperator operator) {

		super(matchString);
		
		this.operator = operator;
	}
	
	@Override
	public boolean filterResource(XDBDocumentID docId, ResourceKey key) {

		switch(operator){
		case NOT_CONTAINS_TXT:
			return !key.getResourceName().toLowerCase().contains(matchString);
			
		case EQ:
			return key.getResourceName().equalsIgnoreCase(matchString);
			
		case NOT_EQ:
			return !key.getResourceName().equalsIgnoreCase(matchString);
			
    	// Every operator not listed above, including the default CONTAINS_TXT, falls back to a
    	// lowercase contains test. For example, name "Host-01" with match "host" passes here but
    	// fails EQ.
    	default:
           	return key.getResourceName().toLowerCase().contains(matchString);
		}

	}
}
