/*
 * Runs caller code inside Spring-managed transactions taken from one PlatformTransactionManager.
 * getTheTransaction chooses propagation and isolation, executeInTransaction wraps a Callable with
 * commit on success and rollback on any exception, and executeInNewTransaction hands the work to a
 * pooled thread. The xdbTransactionCompatible flag, set after construction, turns on serializable
 * isolation for read-write work, retries of serialization failures and the separate-thread path.
 */
package com.vmware.statsplatform.persistence.impl;

import com.vmware.statsplatform.persistence.ITransactionPropagationSupport;
import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.TransactionAttribute;

import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.CannotSerializeTransactionException;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;

public class TransactionPropagationSupportSqlImpl implements ITransactionPropagationSupport {
	static Logger logger = LoggerFactory
			.getLogger(TransactionPropagationSupportSqlImpl.class);
	private PlatformTransactionManager txnManager;
	private boolean xdbTransactionCompatible = false;

	/**
	 * Retry limit and base pause for serialization failures; each pause adds a random 0 to 3999
	 * ms, so one wait lasts 3000 to 6999 ms.
	 */
	private int maxRetryForXDBTransaction = 10;
	private int retryPauseInMs = 3000;
	private Random random=new Random();

	public TransactionPropagationSupportSqlImpl(
			PlatformTransactionManager txnManager) {
		super();
		this.txnManager = txnManager;
	}
	
	public void setXdbTransactionCompatible(boolean xdbTransactionCompatible) {
		this.xdbTransactionCompatible = xdbTransactionCompatible;
	}

	@Override
	public TransactionStatus getTheTransaction(TransactionAttribute attr) {
		// PROPAGATION_REQUIRED joins a transaction already bound to the current thread or starts a
		// new one. Isolation becomes serializable for SERIALIZABLE, and also for READ_WRITE when
		// the flag is on; every other case keeps the manager's default.
		DefaultTransactionDefinition def = new DefaultTransactionDefinition(
				TransactionDefinition.PROPAGATION_REQUIRED);
		if(attr == TransactionAttribute.SERIALIZABLE
				|| (xdbTransactionCompatible && attr == TransactionAttribute.READ_WRITE)){
			def.setIsolationLevel(TransactionDefinition.ISOLATION_SERIALIZABLE);
		}

		return txnManager.getTransaction(def);
	}

	@Override
	public void commit(TransactionStatus st) {
		txnManager.commit(st);
	}

	@Override
	public void rollback(TransactionStatus st) {
		// Null-safe, and rollback errors are only logged, so the exception that caused the
		// rollback is the one that reaches the caller.
		if (st == null) {
			return;
		}
		try {
			txnManager.rollback(st);
		} catch (RuntimeException ex) {
			logger.error("error in rollback:", ex);
		}
	}

	
	@Override
	public <V> V executeInTransaction(Callable<V> callBlock,
			TransactionAttribute attr) {
		TransactionStatus st = null;
		boolean isOwner=true;
		
		int tryCount=0;
		while (true) {
			try {
				tryCount++;
				st = getTheTransaction(attr);
				// Only the caller that started the transaction may retry; a joined outer
				// transaction is left to fail so its owner handles it.
				isOwner=st.isNewTransaction();
				logger.debug("isOwner:"+isOwner);
				V retVal = callBlock.call();
				commit(st);
				return retVal;
			}catch(CannotSerializeTransactionException ex){
				rollback(st);
				// A retry needs the flag on, ownership, and tryCount at most the limit: with the
				// default of 10 the block runs up to 11 times before the exception is rethrown.
				if(xdbTransactionCompatible && tryCount<=maxRetryForXDBTransaction && isOwner){
					logger.error("run into CannotSerializeTransactionException, will retry.");
					logger.error("retry count:"+tryCount, ex);
					
					//try again later
					try {
						Thread.sleep(retryPauseInMs+random.nextInt(4000));
					} catch (InterruptedException error) {
						// An interrupted pause ends the retry loop with a RuntimeException
						// wrapping the interruption.
						throw new RuntimeException(error);
					}
				}else{
					logger.error("rethrow CannotSerializeTransactionException.",ex);
					throw ex;
				}
			}catch (RuntimeException re) {
				logger.error("error in executeInTransaction:", re);
				rollback(st);
				throw re;
			}catch (Exception ex) {
				logger.error("error in executeInTransaction:", ex);
				rollback(st);
				// Checked exceptions from the block are wrapped after rollback, so callers only
				// ever see unchecked exceptions.
				throw new RuntimeException(ex);
			}
		}// end of while
	}
	@Override
	public <V> V executeInTransaction(Callable<V> callBlock) {
		// Defaults to READ_WRITE, which becomes serializable when the flag is on.
		return executeInTransaction(callBlock,TransactionAttribute.READ_WRITE);
	}
	
	@Override
	public <V> V executeInNewTransaction(final Callable<V> callBlock, final TransactionAttribute attribute){
		// Without the flag the work runs on the current thread as READ_WRITE, so it can join an
		// existing transaction and the given attribute is not used.
		if(!xdbTransactionCompatible){
			return executeInTransaction(callBlock);
		}
		
		try{
			ExecutorService executor=SpringService.getInstance().
					getBean("executorService",ExecutorService.class);
		
			// Spring binds transactions to the thread, so running executeInTransaction on an
			// executor thread gives the block its own transaction, apart from any the caller
			// holds, while the caller waits in get().
			Callable<V> wrapCall = new Callable<V>(){
				@Override
				public V call() {
					return executeInTransaction(callBlock, attribute);
				}
			};
		
			Future<V> queryResult = executor.submit(wrapCall);
			V retVal=queryResult.get();

			return retVal;
		} catch (InterruptedException ex) {
			logger.error("caught InterruptedException in Future.get():"+ex,ex);
			throw new RuntimeException(ex);
		} catch (ExecutionException ex) {
			// The RuntimeException wraps the ExecutionException, whose cause is the exception the
			// block threw.
			logger.error("caught ExecutionException in Future.get():"+ex, ex);
			throw new RuntimeException(ex);
		}
	}
}
