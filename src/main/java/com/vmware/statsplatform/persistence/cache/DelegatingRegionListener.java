/*
 * Fans each Geode cache callback out to listeners that can be attached after the region exists.
 * Every callback walks the listeners in the order they were added, catching a RuntimeException per
 * listener, so the remaining listeners still run and the cache never sees that failure.
 */
package com.vmware.statsplatform.persistence.cache;

import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.geode.cache.CacheListener;
import org.apache.geode.cache.EntryEvent;
import org.apache.geode.cache.RegionEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A region listener that hands every event on to the listeners added to it, so listeners can be
 * added after the region was created with this one attached. A failing listener is logged and
 * does not keep the event from the others.
 */
public class DelegatingRegionListener<K, V> implements CacheListener<K, V> {
    private static final Logger logger = LoggerFactory.getLogger(DelegatingRegionListener.class);

    /**
     * Copy-on-write lets addListener run while events are dispatched without a lock: each loop
     * iterates over the array as it was when the loop began, so a listener added mid-dispatch gets
     * only later events.
     */
    private final CopyOnWriteArrayList<CacheListener<K, V>> listeners = new CopyOnWriteArrayList<CacheListener<K, V>>();

    public void addListener(CacheListener<K, V> listener) {
        if (listener != null) {
            // addIfAbsent compares with equals, so adding the same listener twice registers it
            // once and it is not called twice per event; null is ignored.
            listeners.addIfAbsent(listener);
        }
    }

    @Override
    public void afterCreate(EntryEvent<K, V> event) {
        for (CacheListener<K, V> l : listeners) {
            try {
                l.afterCreate(event);
            } catch (RuntimeException e) {
                // The listener's toString goes into the message so the log names which one failed.
                logger.error("Cache listener failed on create: " + l, e);
            }
        }
    }

    @Override
    public void afterUpdate(EntryEvent<K, V> event) {
        for (CacheListener<K, V> l : listeners) {
            try {
                l.afterUpdate(event);
            } catch (RuntimeException e) {
                logger.error("Cache listener failed on update: " + l, e);
            }
        }
    }

    @Override
    public void afterInvalidate(EntryEvent<K, V> event) {
        for (CacheListener<K, V> l : listeners) {
            try {
                l.afterInvalidate(event);
            } catch (RuntimeException e) {
                logger.error("Cache listener failed on invalidate: " + l, e);
            }
        }
    }

    @Override
    public void afterDestroy(EntryEvent<K, V> event) {
        for (CacheListener<K, V> l : listeners) {
            try {
                l.afterDestroy(event);
            } catch (RuntimeException e) {
                logger.error("Cache listener failed on destroy: " + l, e);
            }
        }
    }

    @Override
    public void afterRegionInvalidate(RegionEvent<K, V> event) {
        for (CacheListener<K, V> l : listeners) {
            try {
                l.afterRegionInvalidate(event);
            } catch (RuntimeException e) {
                logger.error("Cache listener failed on region invalidate: " + l, e);
            }
        }
    }

    @Override
    public void afterRegionDestroy(RegionEvent<K, V> event) {
        for (CacheListener<K, V> l : listeners) {
            try {
                l.afterRegionDestroy(event);
            } catch (RuntimeException e) {
                logger.error("Cache listener failed on region destroy: " + l, e);
            }
        }
    }

    @Override
    public void afterRegionClear(RegionEvent<K, V> event) {
        for (CacheListener<K, V> l : listeners) {
            try {
                l.afterRegionClear(event);
            } catch (RuntimeException e) {
                logger.error("Cache listener failed on region clear: " + l, e);
            }
        }
    }

    @Override
    public void afterRegionCreate(RegionEvent<K, V> event) {
        for (CacheListener<K, V> l : listeners) {
            try {
                l.afterRegionCreate(event);
            } catch (RuntimeException e) {
                logger.error("Cache listener failed on region create: " + l, e);
            }
        }
    }

    @Override
    public void afterRegionLive(RegionEvent<K, V> event) {
        for (CacheListener<K, V> l : listeners) {
            try {
                l.afterRegionLive(event);
            } catch (RuntimeException e) {
                logger.error("Cache listener failed on region live: " + l, e);
            }
        }
    }

    @Override
    public void close() {
        // close is forwarded the same way, so one listener failing to close does not keep the
        // others from closing.
        for (CacheListener<K, V> l : listeners) {
            try {
                l.close();
            } catch (RuntimeException e) {
                logger.error("Cache listener failed on close: " + l, e);
            }
        }
    }
}
