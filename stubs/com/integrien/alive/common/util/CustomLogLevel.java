// Replacement of outside code (not served by any registry): written from this project's callers.
package com.integrien.alive.common.util;

import org.apache.log4j.Level;

/** Extra log4j levels. */
public class CustomLogLevel extends Level {

    private static final long serialVersionUID = 1L;

    /** Between INFO and WARN: progress messages that are kept when INFO is turned off. */
    public static final int INFORMATION_INT = Level.INFO_INT + 5000;

    public static final CustomLogLevel information = new CustomLogLevel(INFORMATION_INT, "INFORMATION", 6);

    protected CustomLogLevel(int level, String levelStr, int syslogEquivalent) {
        super(level, levelStr, syslogEquivalent);
    }
}
