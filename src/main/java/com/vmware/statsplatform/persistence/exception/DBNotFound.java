/*
 * DaoException subtype that carries an optional message and cause; the no-argument constructor
 * passes nothing to the parent.
 */
package com.vmware.statsplatform.persistence.exception;

public class DBNotFound extends DaoException {

    public DBNotFound() {

    }

    public DBNotFound(Throwable source) {
        super(source);
    }

    public DBNotFound(String message) {
        super(message);
    }

    public DBNotFound(String message, Throwable source) {
        super(message, source);
    }
}
