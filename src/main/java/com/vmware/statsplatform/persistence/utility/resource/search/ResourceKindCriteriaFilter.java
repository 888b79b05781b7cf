/*
 * Matches resources by resource kind. The constructor asks the describe data service for resource
 * kind names that satisfy a string condition and keeps only the resource kind part of each
 * returned key; filterResource then tests the resource key's kind against that set. Unlike the
 * sibling filters it does not extend the abstract base, so a plain match string is passed on
 * without being lowercased.
 */
package com.vmware.statsplatform.persistence.utility.resource.search;

import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.metadata.describe.IAdapterKindDescribeDataService;
import com.vmware.statsplatform.persistence.metadata.describe.ResourceKindNames;
import com.vmware.statsplatform.persistence.resource.ResourceKey;
import com.vmware.vcops.platform.api.model.common.param.conditions.ICondition;
import com.vmware.vcops.platform.api.model.common.param.conditions.StringValueCondition;
import com.vmware.vcops.platform.common.ResourceKindKey;
import com.vmware.vcops.platform.common.XDBDocumentID;

import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResourceKindCriteriaFilter implements
		IResourceCriteriaFilter {

	private Set<String> resourceKindSet ;

	private static Logger logger = LoggerFactory.getLogger(ResourceKindCriteriaFilter.class) ;
	
	public ResourceKindCriteriaFilter(String matchString)
	{
		ICondition<String> condition = null;
		// A null or empty match string skips the lookup, leaving the set null so that no resource
		// matches.
		if(matchString != null  &&  !matchString.isEmpty())
		{
		    // create a String Value CONTAIN conidtion
		    condition = StringValueCondition.createCondition(matchString, StringValueCondition.StringConditionOperator.CONTAINS);
		    resourceKindSet = getResourceKindSet(condition);
		}
	}
	
	public ResourceKindCriteriaFilter(ICondition<String> condition) {
		resourceKindSet = getResourceKindSet(condition);
	}

	private static Set<String> getResourceKindSet(ICondition<String> condition) {
		Set<String> resourceKindSetLocal = null;
		long begin = System.currentTimeMillis() ;
		IAdapterKindDescribeDataService describeDataService = SpringService.getBean(SpringService.Beans.DataService.DESCRIBE,  IAdapterKindDescribeDataService.class);
		ResourceKindNames resourceKindNames = describeDataService.getResourceKindNames(null,null,condition);

		if(resourceKindNames != null && !resourceKindNames.resKndNames.isEmpty())
		{
		    Set<ResourceKindKey> rkKeysSet = resourceKindNames.resKndNames.keySet();
		    resourceKindSetLocal = new HashSet<String>(rkKeysSet.size());
		    // Only the resource kind name is kept, so kinds with the same name under different
		    // adapter kinds collapse into one entry and match regardless of adapter kind.
		    for (ResourceKindKey rkKey : rkKeysSet)
		    {
		        resourceKindSetLocal.add(rkKey.resourceKind);
		    }
		}

		long end = System.currentTimeMillis() ;

		logger.info("time taken get resource kinds: " + (end-begin) + " msec") ;
		return resourceKindSetLocal;
	}
	
	@Override
	public boolean filterResource(XDBDocumentID id, ResourceKey key) {
		// Membership is exact and case-sensitive on the stored names.
		return (resourceKindSet != null  &&  resourceKindSet.size() > 0  &&  resourceKindSet.contains(key.getResourceKind())) ;
	}
}
