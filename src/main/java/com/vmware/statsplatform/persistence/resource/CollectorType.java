/*
 * Distinguishes internal from remote collectors for CollectorInfo's type field.
 */
package com.vmware.statsplatform.persistence.resource;

public enum CollectorType {
    INTERNAL,
    REMOTE;
}
