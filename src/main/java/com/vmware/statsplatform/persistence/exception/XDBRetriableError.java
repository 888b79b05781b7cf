package com.vmware.statsplatform.persistence.exception;

/**
 * xDB exceptions that the system should retry.
 */
public class XDBRetriableError extends XDBError {
   /**
    * Only wraps a cause; there is no message-only constructor.
    */
   public XDBRetriableError(Throwable source) {
      super(source);
   }
}
