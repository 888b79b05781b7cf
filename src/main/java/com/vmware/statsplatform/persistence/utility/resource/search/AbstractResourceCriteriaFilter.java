package com.vmware.statsplatform.persistence.utility.resource.search;

public abstract class AbstractResourceCriteriaFilter implements
		IResourceCriteriaFilter {
    // all values matching are case insensitive 
	protected String matchString ;
	
	public AbstractResourceCriteriaFilter(String matchString)
	{
		assert matchString != null : "matchString is null";
		this.matchString = matchString.toLowerCase() ;    // all matching are case insensitive
	}
	
	
}
