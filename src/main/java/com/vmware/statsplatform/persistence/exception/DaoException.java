package com.vmware.statsplatform.persistence.exception;

/**
 * Base of the data access errors of the persistence layer. Unchecked, so DAO methods need not
 * declare it.
 */
public class DaoException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public DaoException() {

    }

    public DaoException(Throwable source) {
        super(source);
    }

    public DaoException(String message) {
        super(message);
    }

    public DaoException(String message, Throwable source) {
        super(message, source);
    }
}
