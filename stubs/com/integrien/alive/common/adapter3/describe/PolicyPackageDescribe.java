// Replacement of outside code (not served by any registry): written from this project's callers.
package com.integrien.alive.common.adapter3.describe;

import java.util.Map;
import java.util.Set;

/** A policy package: per section name (lower case), the entries of each resource kind. */
public class PolicyPackageDescribe {

    private Map<String, Map<ResourceKindKeyDescribe, Set<PolicyPackageEntryDescribe>>> packageDescribeMap;

    public Map<String, Map<ResourceKindKeyDescribe, Set<PolicyPackageEntryDescribe>>> getPackageDescribeMap() { return packageDescribeMap; }
}
