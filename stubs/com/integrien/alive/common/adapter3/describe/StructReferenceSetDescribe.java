// Replacement of outside code (not served by any registry): written from this project's callers.
package com.integrien.alive.common.adapter3.describe;

/** A reference to a set of structs. */
public class StructReferenceSetDescribe extends StructReferenceType {

    private Boolean isDupAllowed;

    public Boolean getIsDupAllowed() { return isDupAllowed; }
}
