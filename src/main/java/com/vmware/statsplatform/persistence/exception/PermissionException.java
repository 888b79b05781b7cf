/*
 * DaoException subtype raised by FilterUtil.assertAccessGranted when a resource id is missing from
 * the current user's allowed set.
 */
package com.vmware.statsplatform.persistence.exception;

public class PermissionException extends DaoException {

    public PermissionException() {

    }

    public PermissionException(Throwable source) {
        super(source);
    }

    public PermissionException(String message) {
        super(message);
    }

    public PermissionException(String message, Throwable source) {
        super(message, source);
    }
}
