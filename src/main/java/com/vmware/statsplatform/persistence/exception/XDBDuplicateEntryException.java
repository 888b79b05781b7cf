/*
 * XDBError subtype, so code catching XDBError or DaoException also catches it; each constructor
 * forwards its message and cause to the parent.
 */
package com.vmware.statsplatform.persistence.exception;

public class XDBDuplicateEntryException extends XDBError {

   public XDBDuplicateEntryException() {

   }

   public XDBDuplicateEntryException(Throwable source) {
      super(source);
   }

   public XDBDuplicateEntryException(String message) {
      super(message);
   }

   public XDBDuplicateEntryException(String message, Throwable source) {
      super(message, source);
   }

}
