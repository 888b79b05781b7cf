package com.vmware.statsplatform.persistence;

import java.util.concurrent.Callable;

import org.springframework.transaction.TransactionStatus;

/**
 * 
 * A support mechanism for explicit transaction propagation within the same thread. Not meant for general use, rather,
 * it is meant for user to manage transaction explicitly in code. It provides support for transaction propagation.
 * 
 * (any change in this class needs to be reflected in ITransactionManager)
 *
 */
public interface ITransactionPropagationSupport {
    
   /**
    * Executes the callable in the default transaction context
    */
   <V> V executeInTransaction(Callable<V> callable);
   
   /**
    * Executes the callable in a given transaction context
    */
   <V> V executeInTransaction(Callable<V> callable, TransactionAttribute txdef);

   /**
    * Executes the callable in a new transaction context
    */
   <V> V executeInNewTransaction(Callable<V> callable, TransactionAttribute txdef);

   /**
    * Get the current transaction
    */
   public TransactionStatus getTheTransaction(TransactionAttribute txdef);
   
   /**
    * Commit a transaction
    */
   void commit(TransactionStatus txStatus);
 
   /**
    * Rollback a transaction
    */
   void rollback(TransactionStatus txStatus);
}
