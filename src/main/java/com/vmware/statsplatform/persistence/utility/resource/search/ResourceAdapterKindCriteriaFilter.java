/*
 * Matches resources whose adapter kind is among those found by a name search on the lowercased
 * match string through the describe data service. The search runs once per filter instance, at
 * construction, so filterResource only tests set membership.
 */
package com.vmware.statsplatform.persistence.utility.resource.search;

import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.metadata.describe.IAdapterKindDescribeDataService;
import com.vmware.statsplatform.persistence.resource.ResourceKey;
import com.vmware.vcops.platform.common.XDBDocumentID;

import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResourceAdapterKindCriteriaFilter extends
		AbstractResourceCriteriaFilter {

	private Set<String> adapterKindSet ;


	private static Logger logger = LoggerFactory.getLogger(ResourceAdapterKindCriteriaFilter.class) ;

	public ResourceAdapterKindCriteriaFilter(String matchString)
	{
		super(matchString) ;

		fillAdapterKindSet() ;
	}

	private void fillAdapterKindSet()
	{
		long begin = System.currentTimeMillis() ;
		IAdapterKindDescribeDataService describeDataService = SpringService.getBean(SpringService.Beans.DataService.DESCRIBE,  IAdapterKindDescribeDataService.class);
		// Only the keys of the returned map are kept, and they are compared with each resource
		// key's adapter kind.
		Map<String,String> adapterKindNames = describeDataService.getAdapterKindNames(null,matchString) ;

		// When the search returns nothing, the set stays null and filterResource then rejects
		// every resource.
		if(adapterKindNames != null && !adapterKindNames.isEmpty())
			adapterKindSet = adapterKindNames.keySet() ;

		long end = System.currentTimeMillis() ;

		logger.info("time taken get adapter kinds: " + (end-begin) + " msec") ;
	}

	@Override
	public boolean filterResource(XDBDocumentID id, ResourceKey key) {

		return (adapterKindSet != null  &&  adapterKindSet.size() > 0  &&  adapterKindSet.contains(key.getAdapterKind())) ;
	
	
	
	}
}
