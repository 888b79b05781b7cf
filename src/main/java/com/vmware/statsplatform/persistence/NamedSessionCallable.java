package com.vmware.statsplatform.persistence;

import java.util.concurrent.Callable;

/**
 * Allows user to identify each callable for logging purpose. 
 *
 * @param <V>
 */
public interface NamedSessionCallable<V> extends Callable<V> {
    /** Returns "name" of this callable */
    String getSessionName();
}
