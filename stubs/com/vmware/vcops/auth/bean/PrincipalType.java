// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.auth.bean;

/**
 * Kind of principal that object permissions are granted to.
 */
public enum PrincipalType {
    USER,
    GROUP
}
