/*
 * DaoException subtype extended by the duplicate-entry, create-lock, retriable and version-order
 * exceptions; it forwards message and cause to DaoException.
 */
package com.vmware.statsplatform.persistence.exception;

public class XDBError extends DaoException {

   public XDBError() {

   }

   public XDBError(Throwable source) {
      super(source);
   }

   public XDBError(String message) {
      super(message);
   }

   public XDBError(String message, Throwable source) {
      super(message, source);
   }
}
