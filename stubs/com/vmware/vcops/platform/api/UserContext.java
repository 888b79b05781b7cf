// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.platform.api;

import java.io.Serializable;
import java.util.TimeZone;

/**
 * Who the current thread works for: user id, session id and the user's time zone.
 */
public class UserContext implements Serializable {

    private static final long serialVersionUID = 1L;

    private String userId;

    private String sessionId;

    private TimeZone timeZone;

    public UserContext() {
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getSessionId() {
        return sessionId;
    }

    /** The host sets the session of the request it serves. */
    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    /** The user's time zone; the JVM default when none was set. */
    public TimeZone getTimeZone() {
        return timeZone != null ? timeZone : TimeZone.getDefault();
    }
}
