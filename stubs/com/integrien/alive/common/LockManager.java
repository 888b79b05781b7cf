// Replacement of outside code (not served by any registry): written from this project's callers.
package com.integrien.alive.common;

/** Serialises the changes to one adapter kind (keys ignore case). */
public final class LockManager {

    private static final InsensitiveStringLocker adapterKindLocker = new InsensitiveStringLocker();

    private LockManager() {
    }

    /** Waits without limit for the adapter kind's lock. */
    public static Lock<String> lockAdapterKind(String adapterKindKey) {
        return adapterKindLocker.lock(adapterKindKey, 0L);
    }

    /**
     * Waits at most {@code timeoutMs} milliseconds (no limit when 0 or less) for the adapter
     * kind's lock; null when it was not obtained.
     */
    public static Lock<String> lockAdapterKind(String adapterKindKey, long timeoutMs) {
        return adapterKindLocker.lock(adapterKindKey, timeoutMs);
    }

    /** Releases an adapter kind lock; null is ignored. */
    public static void unlockAdapterKind(Lock<String> lock) {
        adapterKindLocker.unlock(lock);
    }
}
