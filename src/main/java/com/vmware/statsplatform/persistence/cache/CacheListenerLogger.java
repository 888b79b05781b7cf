/*
 * Logs the sending member's host and the key of each Geode cache entry that is created or updated.
 */
package com.vmware.statsplatform.persistence.cache;

import org.apache.geode.cache.EntryEvent;
import org.apache.geode.cache.util.CacheListenerAdapter;
import org.apache.geode.distributed.DistributedMember;
import org.slf4j.Logger;

/**
 * The adapter's other callbacks, such as destroy and invalidate, stay its built-in no-ops, so only
 * creates and updates are logged.
 */
public class CacheListenerLogger<K,V>
    extends CacheListenerAdapter<K,V> {

    private final Logger logger;

    public CacheListenerLogger(Logger logger) {
        this.logger = logger;
    }

    @Override
    public void afterCreate(EntryEvent<K,V> event) {
        final DistributedMember member = event.getDistributedMember();
        final K key = event.getKey();
        // Each event writes two separate info lines, so under concurrency another event's lines
        // can fall between them.
        logger.info("create event from:" + member.getHost());
        logger.info("key:" + key.toString());
    }

    @Override
    public void afterUpdate(EntryEvent<K,V> event) {
        final DistributedMember member = event.getDistributedMember();
        final K key = event.getKey();
        logger.info("update event from:" + member.getHost());
        logger.info("key:" + key.toString());
    }
}
