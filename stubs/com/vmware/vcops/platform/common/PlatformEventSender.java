// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.platform.common;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the sender of platform events: no event bus runs here, so a sent event is logged.
 */
public class PlatformEventSender {

    private static final Logger logger = LoggerFactory.getLogger(PlatformEventSender.class);

    public void send(Object event) {
        logger.info("platform event: {}", event);
    }
}
