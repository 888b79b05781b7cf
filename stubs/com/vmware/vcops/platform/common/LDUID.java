// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.platform.common;

import java.io.Serializable;

/**
 * Id of an LDU (local data unit); a value compared by its string.
 */
public class LDUID implements Serializable {

    private static final long serialVersionUID = 1L;

    public final String lduId;

    public LDUID(String id) {
        if (id == null) {
            throw new IllegalArgumentException("LDU id must not be null");
        }
        this.lduId = id;
    }

    @Override
    public boolean equals(Object o) {
        return (o instanceof LDUID) && lduId.equals(((LDUID) o).lduId);
    }

    @Override
    public int hashCode() {
        return lduId.hashCode();
    }

    @Override
    public String toString() {
        return lduId;
    }
}
