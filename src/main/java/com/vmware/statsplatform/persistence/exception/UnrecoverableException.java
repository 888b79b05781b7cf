/*
 * Runtime exception that takes an optional message and an optional cause; the cause is accepted
 * only when a message is given too.
 */
package com.vmware.statsplatform.persistence.exception;

/**
 * An unrecoverable error has occurred.
 */
public class UnrecoverableException extends RuntimeException {
   public UnrecoverableException() {
      super();
   }

   public UnrecoverableException(String msg) {
      super(msg);
   }

   public UnrecoverableException(String message, Throwable cause) {
      super(message, cause);
   }   
}
