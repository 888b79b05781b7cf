package com.vmware.statsplatform.persistence.resource;

/**
 * Two kinds of relation: container or reference.
 */
public enum RelationType {
    CONTAINER,
    REFERENCE
}
