/*
 * Holds the result of a resource kind search in public final fields: resource kinds grouped under
 * string keys, their names, and a total count of resource kinds.
 */
package com.vmware.statsplatform.persistence.impl;

import com.vmware.statsplatform.persistence.metadata.ResourceKind;
import com.vmware.statsplatform.persistence.metadata.describe.ResourceKindNames;

import java.util.Map;
import java.util.Set;

public class ResourceKindSearchResult {
  public final Map<String, Set<ResourceKind>> resourceKinds;
  public final int allResourceKindsCount;
  public final ResourceKindNames resourceKindNames;

  public ResourceKindSearchResult(Map<String, Set<ResourceKind>> resourceKinds,
                                  ResourceKindNames resourceKindNames,
                                  int allResourceKindsCount) {
    this.resourceKindNames = resourceKindNames;
    // The assert runs only when assertions are enabled; resourceKindNames is not checked.
    assert resourceKinds != null;
    this.resourceKinds = resourceKinds;
    this.allResourceKindsCount =  allResourceKindsCount;
  }
}
