// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.kvstore.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Common part of every store result: the errors met and whether one of them was a version
 * mismatch.
 */
public abstract class KvResult {
    private final List<String> errors = new ArrayList<String>();
    private boolean versionMismatch;

    public boolean anyFailure() {
        return !errors.isEmpty();
    }

    public boolean isVersionMismatch() {
        return versionMismatch;
    }

    public void setVersionMismatch(boolean versionMismatch) {
        this.versionMismatch = versionMismatch;
    }

    public void addError(String error) {
        errors.add(error);
    }

    public String getErrorString() {
        StringBuilder sb = new StringBuilder();
        for (String error : errors) {
            if (sb.length() > 0) {
                sb.append("; ");
            }
            sb.append(error);
        }
        return sb.toString();
    }
}
