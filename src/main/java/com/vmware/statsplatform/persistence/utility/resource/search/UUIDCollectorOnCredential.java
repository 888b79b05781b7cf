/*
 * Collects resource UUIDs by passing the inherited matchString to the resource data service's
 * credential-key query, looking up the service bean on every call.
 */
package com.vmware.statsplatform.persistence.utility.resource.search;

import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.resource.IResourceDataService;

import java.util.Set;

public class UUIDCollectorOnCredential extends AbstractResourceSearchUUIDCollector {
    public UUIDCollectorOnCredential(String matchString) {
        super(matchString);
    }

    @Override
    public Set<String> getUUIDSet() {
        IResourceDataService resourceDataService = SpringService.getBean(
                SpringService.Beans.DataService.RESOURCE,
                IResourceDataService.class);
        // Returns the service's set as is, with no copy or filtering.
        return resourceDataService.queryResourcesByCredentialKey(matchString);
    }
}
