// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.kvstore.cassandra;

import com.datastax.driver.core.ResultSet;
import com.datastax.driver.core.ResultSetFuture;
import com.datastax.driver.core.exceptions.DriverException;
import com.datastax.driver.core.exceptions.DriverInternalError;
import com.google.common.util.concurrent.ForwardingListenableFuture;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.Uninterruptibles;

import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Future of several statements run at once; its result chains their rows.
 */
class ParallelResultSetFuture extends ForwardingListenableFuture.SimpleForwardingListenableFuture<ResultSet>
        implements ResultSetFuture {

    private final List<ResultSetFuture> futures;

    ParallelResultSetFuture(List<ResultSetFuture> futures) {
        super(combine(futures));
        this.futures = futures;
    }

    private static ListenableFuture<ResultSet> combine(List<ResultSetFuture> futures) {
        return Futures.transform(Futures.allAsList(futures), MergedResultSet::new, MoreExecutors.directExecutor());
    }

    @Override
    public ResultSet getUninterruptibly() {
        try {
            return Uninterruptibles.getUninterruptibly(this);
        } catch (ExecutionException e) {
            throw unwrap(e);
        }
    }

    @Override
    public ResultSet getUninterruptibly(long timeout, TimeUnit unit) throws TimeoutException {
        try {
            return Uninterruptibles.getUninterruptibly(this, timeout, unit);
        } catch (ExecutionException e) {
            throw unwrap(e);
        }
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        for (ResultSetFuture future : futures) {
            future.cancel(mayInterruptIfRunning);
        }
        return super.cancel(mayInterruptIfRunning);
    }

    private static RuntimeException unwrap(ExecutionException e) {
        Throwable cause = e.getCause();
        if (cause instanceof DriverException) {
            return ((DriverException) cause).copy();
        }
        if (cause instanceof RuntimeException) {
            return (RuntimeException) cause;
        }
        return new DriverInternalError("Unexpected error while running statements", cause);
    }
}
