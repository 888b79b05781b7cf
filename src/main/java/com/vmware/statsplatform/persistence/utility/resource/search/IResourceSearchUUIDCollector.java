package com.vmware.statsplatform.persistence.utility.resource.search;

import java.util.Set;

// collects the UUIDs of the resources matching a search value
interface IResourceSearchUUIDCollector
{
	public Set<String> getUUIDSet() ;
}
