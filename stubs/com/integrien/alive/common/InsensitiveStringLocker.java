// Replacement of outside code (not served by any registry): written from this project's callers.
package com.integrien.alive.common;

import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Locks on string keys inside this JVM, where keys that differ only in case are the same key.
 * The locks are reentrant for the thread that holds them.
 */
public class InsensitiveStringLocker {

    /** One entry per key that is held or waited for. */
    private static final class Entry {
        final ReentrantLock lock = new ReentrantLock();
        int users;
    }

    private final ConcurrentHashMap<String, Entry> entries = new ConcurrentHashMap<String, Entry>();

    /**
     * Takes the lock on the key, waiting at most {@code timeoutMs} milliseconds (no limit when it
     * is 0 or less). Returns null when the time ran out or the thread was interrupted.
     */
    public Lock<String> lock(String key, long timeoutMs) {
        String normalized = normalize(key);
        Entry entry = entries.compute(normalized, (k, e) -> {
            Entry r = e == null ? new Entry() : e;
            r.users++;
            return r;
        });
        boolean locked = false;
        try {
            if (timeoutMs <= 0) {
                entry.lock.lockInterruptibly();
                locked = true;
            } else {
                locked = entry.lock.tryLock(timeoutMs, TimeUnit.MILLISECONDS);
            }
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
        if (!locked) {
            release(normalized);
            return null;
        }
        return new Lock<String>(key, entry.lock);
    }

    /** Releases a lock taken by {@link #lock}; null is ignored. */
    public void unlock(Lock<String> lock) {
        if (lock == null) {
            return;
        }
        lock.lock.unlock();
        release(normalize(lock.getKey()));
    }

    private void release(String normalized) {
        entries.computeIfPresent(normalized, (k, e) -> --e.users <= 0 ? null : e);
    }

    private static String normalize(String key) {
        if (key == null) {
            throw new IllegalArgumentException("lock key is null");
        }
        return key.toLowerCase(Locale.ROOT);
    }
}
