/*
 * Unchecked exception that takes a message, a cause or neither, and passes it straight to
 * RuntimeException.
 */
package com.vmware.statsplatform.persistence.exception;

public class ResourceNotInPersistenceException extends RuntimeException {

   public ResourceNotInPersistenceException() {
      super();
   }

   public ResourceNotInPersistenceException(String message) {
      super(message);
   }

   public ResourceNotInPersistenceException(Throwable e) {
      super(e);
   }
}
