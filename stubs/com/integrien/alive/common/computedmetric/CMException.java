// Replacement of outside code (not served by any registry): written from this project's callers.
package com.integrien.alive.common.computedmetric;

/** A computed metric formula that does not parse or is not supported. */
public class CMException extends Exception {

    private static final long serialVersionUID = 1L;

    public CMException(String message) {
        super(message);
    }
}
