// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.platform.common;

/**
 * Whether an attribute has instances.
 */
public enum InstanceType {
    INSTANCED,
    NON_INSTANCED
}
