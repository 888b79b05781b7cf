// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.platform.common;

import java.util.concurrent.Callable;

/**
 * A Callable without a result: subclasses write callVoid(), and call() runs it and returns null.
 */
public abstract class CallableVoid implements Callable<Void> {

    public abstract void callVoid() throws Exception;

    @Override
    public final Void call() throws Exception {
        callVoid();
        return null;
    }
}
