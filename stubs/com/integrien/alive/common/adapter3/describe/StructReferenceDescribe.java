// Replacement of outside code (not served by any registry): written from this project's callers.
package com.integrien.alive.common.adapter3.describe;

/** A reference to a single struct. */
public class StructReferenceDescribe extends StructReferenceType {
}
