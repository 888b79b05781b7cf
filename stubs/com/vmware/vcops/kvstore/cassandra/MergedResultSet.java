// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.kvstore.cassandra;

import com.datastax.driver.core.ColumnDefinitions;
import com.datastax.driver.core.ExecutionInfo;
import com.datastax.driver.core.ResultSet;
import com.datastax.driver.core.Row;
import com.google.common.collect.Iterators;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The rows of several result sets, one after the other. Like any result set, it is consumed
 * while read; further pages are fetched while iterating.
 */
class MergedResultSet implements ResultSet {
    private final List<ResultSet> parts;
    private final Iterator<Row> rows;

    MergedResultSet(List<ResultSet> parts) {
        this.parts = parts;
        List<Iterator<Row>> iterators = new ArrayList<Iterator<Row>>(parts.size());
        for (ResultSet part : parts) {
            iterators.add(part.iterator());
        }
        this.rows = Iterators.concat(iterators.iterator());
    }

    @Override
    public Row one() {
        return rows.hasNext() ? rows.next() : null;
    }

    @Override
    public ColumnDefinitions getColumnDefinitions() {
        return parts.isEmpty() ? null : parts.get(0).getColumnDefinitions();
    }

    @Override
    public boolean wasApplied() {
        for (ResultSet part : parts) {
            if (!part.wasApplied()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean isExhausted() {
        return !rows.hasNext();
    }

    @Override
    public boolean isFullyFetched() {
        for (ResultSet part : parts) {
            if (!part.isFullyFetched()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int getAvailableWithoutFetching() {
        int available = 0;
        for (ResultSet part : parts) {
            available += part.getAvailableWithoutFetching();
        }
        return available;
    }

    @Override
    public ListenableFuture<ResultSet> fetchMoreResults() {
        for (ResultSet part : parts) {
            if (!part.isFullyFetched()) {
                return Futures.transform(part.fetchMoreResults(), r -> (ResultSet) this,
                        com.google.common.util.concurrent.MoreExecutors.directExecutor());
            }
        }
        return Futures.<ResultSet>immediateFuture(this);
    }

    @Override
    public List<Row> all() {
        List<Row> all = new ArrayList<Row>();
        while (rows.hasNext()) {
            all.add(rows.next());
        }
        return all;
    }

    @Override
    public Iterator<Row> iterator() {
        return rows;
    }

    @Override
    public ExecutionInfo getExecutionInfo() {
        return parts.isEmpty() ? null : parts.get(0).getExecutionInfo();
    }

    @Override
    public List<ExecutionInfo> getAllExecutionInfo() {
        List<ExecutionInfo> infos = new ArrayList<ExecutionInfo>();
        for (ResultSet part : parts) {
            infos.addAll(part.getAllExecutionInfo());
        }
        return infos;
    }
}
