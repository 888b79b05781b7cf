/*
 * Unchecked exception that takes an optional message and never wraps a cause.
 */
package com.vmware.statsplatform.persistence.exception;

public class AlreadyExistsError extends RuntimeException {
   public AlreadyExistsError() {
      super();
   }
   
   public AlreadyExistsError(String msg) {
      super(msg);
   }
}
