/*
 * DaoException subtype that needs a message, a cause or both: unlike the other DaoException
 * subtypes here, it has no no-argument constructor.
 */
package com.vmware.statsplatform.persistence.exception;

public class InventoryServiceDataPublishException extends DaoException {
    public InventoryServiceDataPublishException(Throwable source) {
        super(source);
    }

    public InventoryServiceDataPublishException(String message) {
        super(message);
    }

    public InventoryServiceDataPublishException(String message, Throwable source) {
        super(message, source);
    }
}
