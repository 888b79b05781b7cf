package com.vmware.statsplatform.persistence.cache;

/**
 * Decides whether a cached resource is selected by ResourceCache.filterResources.
 */
public interface IResourceCacheFilter {

    /**
     * @return true if the resource passes this filter
     */
    boolean filter(CachedResourceData in);
}
