// Replacement of outside code (not served by any registry): written from this project's callers.
package com.integrien.alive.common.util;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/** Hands out commons-logging loggers for the instances that are given one. */
public class ApacheInstanceLoggerFactory {

    public Log getLogger(Class<?> clazz) {
        return LogFactory.getLog(clazz);
    }
}
