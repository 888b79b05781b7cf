// Replacement of outside code (not served by any registry): written from this project's callers.
package com.integrien.alive.common.dataobject.property;

import java.io.Serializable;

/** Properties handed to a component of an LDU (passed through, not read here). */
public class LduProperties implements Serializable {

    private static final long serialVersionUID = 1L;
}
