/*
 * Runtime exception with an optional message and no constructor that wraps a cause.
 */
package com.vmware.statsplatform.persistence.exception;

public class UpdateNonExistingEntryException extends RuntimeException {
   public UpdateNonExistingEntryException() {
      super();
   }

   public UpdateNonExistingEntryException(String msg) {
      super(msg);
   }
}
