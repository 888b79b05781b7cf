/*
 * While a Spring transaction synchronization is active on the thread, callbacks and their
 * arguments are queued in one of two thread-local lists, and this helper registers itself as a
 * synchronization for that transaction. After a commit, the persistence-only callbacks run one by
 * one on the committing thread, and the remaining callbacks are then handed to the executor
 * service. On completion, whether committed or rolled back, both lists are cleared, so callbacks
 * queued in a rolled-back transaction never run.
 */
package com.vmware.statsplatform.persistence.util;

import com.vmware.statsplatform.persistence.ITransactionCallback;
import com.vmware.statsplatform.persistence.XDBTransaction.CallbackInfo;
import com.vmware.vcops.platform.common.CallableVoid;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.transaction.support.TransactionSynchronizationAdapter;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/*
 * Collects transaction callbacks per thread and runs them
 * after the Spring transaction commits.
 */
public class SpringTransactionHelper extends TransactionSynchronizationAdapter {
    static final Logger logger = LoggerFactory.getLogger(SpringTransactionHelper.class);
    /**
     * Used only for callbacks from commitCallbackList, so it must be set through the setter before
     * a commit that has such callbacks queued.
     */
    private ExecutorService executorService;

    /**
     * Each thread lazily gets its own empty list from initialValue; afterCompletion removes it, so
     * the next transaction on a pooled thread starts with a fresh list.
     */
    private final static ThreadLocal<List<CallbackInfo>> commitCallbackList
        = new ThreadLocal<List<CallbackInfo>>() {
        protected List<CallbackInfo> initialValue() {
            return new ArrayList<CallbackInfo>();
        }

    };

    /**
     * Holds the callbacks that afterCommit runs synchronously, before any callback is passed to
     * the executor.
     */
    private final static ThreadLocal<List<CallbackInfo>> dbCommitCallbackList
        = new ThreadLocal<List<CallbackInfo>>() {
        protected List<CallbackInfo> initialValue() {
            return new ArrayList<CallbackInfo>();
        }

    };

    public void setExecutorService(ExecutorService executorService) {
        this.executorService = executorService;
    }

    /*
     * do not use this function directly
     * unless you understand the difference between
     * registerCallbackOnCommit and
     * registerCallbackOnCommitForPersistenceOnly
     */
    public void registerCallbackOnCommit(ITransactionCallback callback, Object... args) {
        List<CallbackInfo> callbacks = commitCallbackList.get();
        registerCallbackOnCommit(callbacks, callback, args);
    }

    public void registerCallbackOnCommitForPersistenceOnly(ITransactionCallback callback, Object... args) {
        List<CallbackInfo> callbacks = dbCommitCallbackList.get();
        registerCallbackOnCommit(callbacks, callback, args);
    }

    /**
     * Both public variants funnel here. Without an active synchronization the callback could never
     * fire, so registration fails with a RuntimeException instead of silently queuing it.
     */
    private void registerCallbackOnCommit(List<CallbackInfo> callbacks, ITransactionCallback callback, Object... args) {
        if (!TransactionSynchronizationManager.isSynchronizationActive()) {
            String errMsg = "There is no open transaction in this thread";
            logger.error(errMsg);
            throw new RuntimeException(errMsg);
        }
        
        CallbackInfo newCallbackInfo = new CallbackInfo();
        newCallbackInfo.callback = callback;
        newCallbackInfo.args = args;
        callbacks.add(newCallbackInfo);
        // Registering this helper with the current transaction is what makes Spring call
        // afterCommit and afterCompletion for it.
        TransactionSynchronizationManager.registerSynchronization(this);
    }

    @Override
    public void afterCommit() {
        /*
         * handle persistence-only post commit callbacks in sync mode.
         */

        List<CallbackInfo> callbacks = dbCommitCallbackList.get();
        for (CallbackInfo oneCallback : callbacks) {
            if (logger.isDebugEnabled()) {
                logger.debug("call " + oneCallback.callback.toString());
                for (Object arg : oneCallback.args) {
                    logger.debug("arg: " + arg);
                }
            }
            // Each failure is caught and logged so the later callbacks in the list still run and
            // the already-committed transaction is unaffected.
            try {
                oneCallback.callback.call(oneCallback.args);
            } catch (Exception ex) {
                logger.error("an error occurred in handlePostCommit:" + ex, ex);
            }
        }

        /*
         * propagate some callback to other thread
         */
        callbacks = commitCallbackList.get();
        // Nothing to hand off, so the executor is not touched.
        if (callbacks.isEmpty()) {
            return;
        }

        for (CallbackInfo oneCallback : callbacks) {
            if (logger.isDebugEnabled()) {
                logger.debug("call " + oneCallback.callback.toString());
                for (Object arg : oneCallback.args) {
                    logger.debug("arg: " + arg);
                }
            }
            // The task runs later on a pool thread, after this method and the transaction have
            // finished; the Future returned by submit is not kept, so its outcome is not observed
            // here.
            final CallbackInfo extCallback = oneCallback;
            CallableVoid callVoid = new CallableVoid() {
                @Override
                public void callVoid() {
                    extCallback.callback.call(extCallback.args);
                }
            };
            executorService.submit(callVoid);
        }
    }

    /**
     * Spring calls this after afterCommit on commit and also on rollback, so this is the single
     * place where the thread's lists are dropped.
     */
    @Override
    public void afterCompletion(int status) {
        if (logger.isDebugEnabled()) {
            logger.debug("Transaction completed with status:" + status);
        }

        /*
         * clean up callback list for this thread
         */
        dbCommitCallbackList.remove();
        commitCallbackList.remove();
    }
}
