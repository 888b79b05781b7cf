// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.platform.api;

/**
 * Holds the {@link UserContext} of the current thread.
 */
public final class UserContextHolder {

    private static final ThreadLocal<UserContext> CONTEXT = new ThreadLocal<UserContext>();

    private UserContextHolder() {
    }

    public static UserContext get() {
        return CONTEXT.get();
    }

    /** Sets the context of this thread; null clears it. */
    public static void set(UserContext context) {
        if (context == null) {
            CONTEXT.remove();
        } else {
            CONTEXT.set(context);
        }
    }
}
