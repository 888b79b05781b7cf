package com.vmware.statsplatform.persistence;

/**
 * @category ITransactionCallback
 * 
 * This interface allows di_db TransactionManager to do a call back after the transactional
 * method call is done. The method to be calback does not have to be of any specific type.
 *
 */
public interface ITransactionCallback {
   /**
    * Arguments are passed through as given. Their number and types must match what the callee
    * expects.
    */
   void call(Object... args);
}
