// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.common.util.count.collector;

/**
 * Counts the accepted items one by one.
 *
 * @param <T> type of the data counted
 */
public abstract class SimpleCountDataCounter<T> extends DataCounter<T> {

    private int count;

    @Override
    protected void processAcceptedData(T data) {
        count++;
    }

    @Override
    public int getCount() {
        return count;
    }
}
