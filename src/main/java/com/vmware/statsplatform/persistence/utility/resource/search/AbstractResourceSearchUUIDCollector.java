package com.vmware.statsplatform.persistence.utility.resource.search;

public abstract class AbstractResourceSearchUUIDCollector implements IResourceSearchUUIDCollector {
    // all values matching are case insensitive 
	protected String matchString ;

	public AbstractResourceSearchUUIDCollector(String matchString)
	{
		this.matchString = matchString.toLowerCase() ;    // all matching are case insensitive
	}

}
