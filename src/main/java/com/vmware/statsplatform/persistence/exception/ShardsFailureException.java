package com.vmware.statsplatform.persistence.exception;

/**
 * Not able to persist to or query from any of the shards
*/
public final class ShardsFailureException extends RuntimeException {
   /**
    * Fixed so serialized instances stay compatible across builds of this class.
    */
   private static final long serialVersionUID = 1L;

   public ShardsFailureException() {
   }

   public ShardsFailureException(String msg) {
      super(msg);
   }

   public ShardsFailureException(String msg, Throwable t) {
      super(msg, t);
   }
}
