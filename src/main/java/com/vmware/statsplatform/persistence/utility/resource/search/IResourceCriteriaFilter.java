package com.vmware.statsplatform.persistence.utility.resource.search;

import com.vmware.statsplatform.persistence.resource.ResourceKey;
import com.vmware.vcops.platform.common.XDBDocumentID;

/**
 * A filter deciding whether a resource matches one search criteria.
 */
public interface IResourceCriteriaFilter {
	
	// returns true if the resource passes this criteria filter
	boolean filterResource(XDBDocumentID docId,ResourceKey resKeyField);
}
