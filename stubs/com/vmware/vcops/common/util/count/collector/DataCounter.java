// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.common.util.count.collector;

/**
 * Counts the data items it accepts. Each item is offered through {@link #count}.
 *
 * @param <T> type of the data counted
 */
public abstract class DataCounter<T> {

    /**
     * Offers one item: an accepted item is processed.
     */
    public void count(T data) {
        if (accept(data)) {
            processAcceptedData(data);
        }
    }

    protected abstract boolean accept(T data);

    protected abstract void processAcceptedData(T data);

    public abstract int getCount();
}
