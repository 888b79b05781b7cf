/*
 * Runs the subclass's runInDB inside PersistenceService.executeInTransaction on a thread from the
 * executorService Spring bean. The calling thread blocks until that work finishes and then
 * receives its return value.
 */
package com.vmware.statsplatform.persistence;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractAutonomousTransaction<V> {
    static Logger logger = LoggerFactory.getLogger(AbstractAutonomousTransaction.class);
	protected abstract V runInDB();

	public V execute() {
        Callable<V> wrapper=new Callable<V>(){
            public V call() {
                Callable<V> runInDBCallable=new Callable<V>(){
                    public V call() {
                        return runInDB();
                    }

                };
                return PersistenceService.executeInTransaction(runInDBCallable);
            }};

        ExecutorService svc=SpringService.getInstance().getBean("executorService", ExecutorService.class);
        Future<V> result=svc.submit(wrapper);
        try {
            // A failure inside runInDB arrives as an ExecutionException and is rethrown wrapped in
            // a RuntimeException; an interrupt of the waiting thread is wrapped the same way.
            V resultVal=result.get();
            return resultVal;
        } catch (InterruptedException ex) {
            logger.error("received an exception:"+ex);
            throw new RuntimeException(ex);
        } catch (ExecutionException ex) {
            logger.error("received an exception:"+ex, ex);
            throw new RuntimeException(ex);
        }
	}
}
