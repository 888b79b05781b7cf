/*
 * XDBError subtype, so handlers catching XDBError or DaoException also catch it; each constructor
 * forwards its message and cause unchanged to the parent.
 */
package com.vmware.statsplatform.persistence.exception;

public class CreateLockNotGranted extends XDBError {

   public CreateLockNotGranted() {
   }

   public CreateLockNotGranted(Throwable source) {
      super(source);
   }

   public CreateLockNotGranted(String message) {
      super(message);
   }

   public CreateLockNotGranted(String message, Throwable source) {
      super(message, source);
   }
}
