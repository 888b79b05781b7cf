package com.vmware.statsplatform.persistence.impl;

import com.vmware.statsplatform.persistence.resource.ResourceData;

import java.util.Map;
import java.util.UUID;

/**
 * Search result offering both the resources in the page and the overall size of the search.
 */
public class ResourceSearchResult {
    /**
     * Resources in the page
     */
    public final Map<UUID, ResourceData> resources;

    /**
     * Number of resources in the search, irrespective of pagination, i.e. independent of size of page
     */
    public final int allResourcesCount;

    /**
     * resources must be non-null, which is checked only under assertions. allResourcesCount may
     * exceed resources.size() because it counts every match, not just this page.
     */
    public ResourceSearchResult( Map<UUID, ResourceData> resources, int allResourcesCount) {
        assert resources != null;
        this.resources = resources;
        this.allResourcesCount = allResourcesCount;
    }
}
