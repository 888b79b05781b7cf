package com.vmware.statsplatform.persistence.cache;

import java.util.Collection;

/**
 * Selects cached resources and collects a value taken from each selected one, for
 * ResourceCache.filterCachedData.
 *
 * @param <T> type of the collected values
 * @param <K> type of the collection they are gathered in
 */
public interface ICachedDataFilter<T, K extends Collection<T>> extends IResourceCacheFilter {

    /** A new, empty collection that the selected values are added to. */
    K createResultCollection();

    /** The value collected for a resource that passed the filter. */
    T getData(CachedResourceData in);
}
