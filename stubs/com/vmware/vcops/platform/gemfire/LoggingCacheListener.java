// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.platform.gemfire;

import org.apache.geode.cache.EntryEvent;
import org.apache.geode.cache.util.CacheListenerAdapter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A cache listener that logs every entry change of its region at debug level.
 */
public class LoggingCacheListener<K, V> extends CacheListenerAdapter<K, V> {

    private static final Logger logger = LoggerFactory.getLogger(LoggingCacheListener.class);

    @Override
    public void afterCreate(EntryEvent<K, V> event) {
        log("create", event);
    }

    @Override
    public void afterUpdate(EntryEvent<K, V> event) {
        log("update", event);
    }

    @Override
    public void afterDestroy(EntryEvent<K, V> event) {
        log("destroy", event);
    }

    @Override
    public void afterInvalidate(EntryEvent<K, V> event) {
        log("invalidate", event);
    }

    private void log(String op, EntryEvent<K, V> event) {
        if (logger.isDebugEnabled()) {
            logger.debug("{} in region {}: key={} value={}", op, event.getRegion().getName(), event.getKey(),
                    event.getNewValue());
        }
    }
}
