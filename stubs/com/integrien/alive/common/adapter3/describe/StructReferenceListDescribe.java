// Replacement of outside code (not served by any registry): written from this project's callers.
package com.integrien.alive.common.adapter3.describe;

/** A reference to a list of structs. */
public class StructReferenceListDescribe extends StructReferenceType {
}
