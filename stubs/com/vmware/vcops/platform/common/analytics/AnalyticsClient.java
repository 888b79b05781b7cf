// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.platform.common.analytics;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.integrien.alive.common.dataobject.events.MessageEvent;

/**
 * Stand-in for the client of the analytics server, which does not run here: an added event is
 * logged.
 */
public class AnalyticsClient {

    private static final Logger logger = LoggerFactory.getLogger(AnalyticsClient.class);

    public void addEvent(MessageEvent event) {
        logger.info("analytics event: {}", event);
    }
}
