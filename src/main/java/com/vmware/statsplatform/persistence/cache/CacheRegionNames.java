package com.vmware.statsplatform.persistence.cache;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Names of the replicated regions that ResourceCache creates, in the order it creates them.
 */
public final class CacheRegionNames {
    public static final List<String> allRegions = Collections.unmodifiableList(Arrays.asList(
            "INTID_TO_RESOURCE_REGION", "UUID_TO_INTID_REGION", "RESOURCEKEY_TO_INTID_REGION",
            "INTID_TO_METRICS_REGION", "CACHE_LOADING_STATUS_REGION"));

    private CacheRegionNames() {
    }
}
