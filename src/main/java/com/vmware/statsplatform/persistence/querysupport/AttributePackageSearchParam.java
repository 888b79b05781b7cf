package com.vmware.statsplatform.persistence.querysupport;

import java.util.Set;

/**
 * Public fields with no defaults; each set stays null until the caller assigns it.
 */
public class AttributePackageSearchParam {
	//Attribute package found that relate to the found resource Identifiers in uuids
	public Set<String> uuids;
	//restriction on the resources, limits the adapterType
	public Set<String> adapterKinds;
	//restriction on the resources, limits the objectType
	public Set<String> resourceKinds;
	//attribute packages names to return
	public Set<String> packageNames;
}
