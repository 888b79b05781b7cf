/*
 * Runs a Callable while holding a named lock from PersistenceService.getLockService(), or runs it
 * directly when that service is null. The lock call waits up to the timeout and grants a lease of
 * leaseInMsec. If the lock is not obtained, the call throws, and every exception from locking or
 * from the Callable reaches the caller wrapped in a new RuntimeException. The finally block
 * unlocks only a lock this call took that the current thread still holds. If the lease has lapsed,
 * it logs a warning and a stack trace instead.
 */
package com.vmware.statsplatform.persistence.util;

import com.vmware.statsplatform.persistence.PersistenceService;
import com.vmware.vcops.platform.utils.ExceptionUtils;

import java.util.concurrent.Callable;

import org.apache.geode.distributed.DistributedLockService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LockUtils{
    private static Logger logger = LoggerFactory.getLogger(LockUtils.class);

    public static <T> T executeWithLock(Callable<T> stmt, Object lockName, Integer timeOutInMsec, Integer leaseInMsec){
        DistributedLockService theLock = PersistenceService.getLockService();
        boolean shouldReleaseLock = false;
        try{
            if(theLock != null){
                logger.info("try to acquire lock for "+lockName);
                Long start = System.currentTimeMillis();
                // method will not return until a lock is obtained or
                // <code>timeoutMS</code> milliseconds have elapsed.
                shouldReleaseLock = theLock.lock(lockName, timeOutInMsec, leaseInMsec);
                if (! shouldReleaseLock) {
                    logger.error("lock call returned, but didn't get the lock");
                    throw new RuntimeException("didn't get the lock after "+timeOutInMsec+" msec");
                }
                logger.info("got the distributed lock "+ lockName+" in "+(System.currentTimeMillis()-start) + " msec");
            }
            // With no lock service the Callable runs without any lock.
            return stmt.call();
        }catch(Exception ex){
            logger.error("caught ex:"+ex,ex);
            throw new RuntimeException(ex);
        }finally{
            if(theLock != null){
                boolean isLockCurrentlyHeld = theLock.isHeldByCurrentThread(lockName);
                logger.debug("shouldReleaseLock = "+shouldReleaseLock+", isLockCurrentlyHeld:"+isLockCurrentlyHeld);
                if(shouldReleaseLock){
                    // Not held by this thread after a successful lock means the lease ran out
                    // while the Callable was running.
                    if(isLockCurrentlyHeld){
                        logger.info("release lock:"+ lockName);
                        try{
                            theLock.unlock(lockName);
                    }catch(Exception unlockException){
                            logger.error("caught exception ex unlocking " + ExceptionUtils.getMessage(unlockException), unlockException);
                        }
                    }else{
                        logger.warn("statement execution took more then "+leaseInMsec+ " ms.");
                        // Logs a fresh Throwable at INFO so the log shows the call stack that
                        // overran the lease.
                        logger.info(null,new Throwable()); 
                    }
                }
            }
        }
    }
}
