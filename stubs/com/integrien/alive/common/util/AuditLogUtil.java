// Replacement of outside code (not served by any registry): written from this project's callers.
package com.integrien.alive.common.util;

import org.apache.log4j.Logger;

/** Writes audit records (who did what) to the "audit" log. */
public class AuditLogUtil {

    private static final Logger auditLogger = Logger.getLogger("audit");

    /**
     * Logs one audit record. Null values are written as "-".
     */
    public static void log(Object userId, String userName, String authSource, String sessionId,
            String action, String target, String message) {
        StringBuilder sb = new StringBuilder(128);
        sb.append("user=").append(orDash(userId))
                .append(" userName=").append(orDash(userName))
                .append(" authSource=").append(orDash(authSource))
                .append(" session=").append(orDash(sessionId))
                .append(" action=").append(orDash(action))
                .append(" target=").append(orDash(target))
                .append(" message=").append(orDash(message));
        auditLogger.info(sb.toString());
    }

    private static String orDash(Object o) {
        return o == null ? "-" : o.toString();
    }
}
