// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.platform.common;

/**
 * Supplies the id of this machine's LDU (local data unit): the MY_LDUID environment variable,
 * else the MY_LDUID system property, else "1" (one machine).
 */
public final class HomeLDUFactory {

    public static final String DEFAULT_HOME_LDU = "1";

    private HomeLDUFactory() {
    }

    public static String getHomeLDU() {
        String ldu = System.getenv("MY_LDUID");
        if (ldu == null || ldu.trim().isEmpty()) {
            ldu = System.getProperty("MY_LDUID");
        }
        if (ldu == null || ldu.trim().isEmpty()) {
            return DEFAULT_HOME_LDU;
        }
        return ldu.trim();
    }
}
