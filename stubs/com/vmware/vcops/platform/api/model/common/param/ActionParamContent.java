// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.platform.api.model.common.param;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Content of an action parameter.
 */
public class ActionParamContent implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Content given as bytes; equal when the bytes are equal. */
    public static class ByteArray implements Serializable {

        private static final long serialVersionUID = 1L;

        private byte[] bytes;

        public ByteArray() {
        }

        @Override
        public boolean equals(Object obj) {
            return obj instanceof ByteArray && Arrays.equals(bytes, ((ByteArray) obj).bytes);
        }

        @Override
        public int hashCode() {
            return Arrays.hashCode(bytes);
        }
    }
}
