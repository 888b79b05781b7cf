// Replacement of outside code (not served by any registry): written from this project's callers.
package com.integrien.alive.common;

import java.util.concurrent.locks.ReentrantLock;

/**
 * A held lock on a key, as handed out by {@link InsensitiveStringLocker}; give it back to the
 * locker that made it to release it.
 */
public class Lock<T> {

    private final T key;
    final ReentrantLock lock;

    Lock(T key, ReentrantLock lock) {
        this.key = key;
        this.lock = lock;
    }

    /** The key the lock was taken on. */
    public T getKey() {
        return key;
    }

    @Override
    public String toString() {
        return "Lock[" + key + "]";
    }
}
