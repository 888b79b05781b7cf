// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.platform.common;

/**
 * Authentication settings. The session expiry is read from the system property
 * "auth.userSessionExpiryMinutes" (default 30 minutes).
 */
public final class AuthProperties {

    /** Key under which the time of the last domain update is kept. */
    public static final String LAST_UPDATED_TIME_DOMAINS = "LAST_UPDATED_TIME_DOMAINS";

    public static final String USER_SESSION_EXPIRY_MINUTES = "auth.userSessionExpiryMinutes";

    private static final long DEFAULT_EXPIRY_MINUTES = 30;

    private AuthProperties() {
    }

    public static long getUserSessionExpiryPeriodInMillis() {
        long minutes = DEFAULT_EXPIRY_MINUTES;
        String value = System.getProperty(USER_SESSION_EXPIRY_MINUTES);
        if (value != null) {
            try {
                minutes = Long.parseLong(value.trim());
            } catch (NumberFormatException e) {
                minutes = DEFAULT_EXPIRY_MINUTES;
            }
        }
        return minutes * 60L * 1000L;
    }
}
