// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.platform.api.globalsettings;

/**
 * Global retention settings. Each value is the one set last, else the system property of its name,
 * else its default.
 */
public final class GlobalSettingsHelper {

    public static final String ACTION_RETENTION_DAYS = "globalsettings.actionRetentionDays";

    public static final String HIS_RETENTION_DAYS = "globalsettings.hisRetentionDays";

    private static volatile Integer actionRetentionDays;

    private static volatile Integer hisRetentionDays;

    private GlobalSettingsHelper() {
    }

    /** Days that finished actions are kept (default 30). */
    public static int getActionRetentionDays() {
        Integer days = actionRetentionDays;
        return days != null ? days : Integer.getInteger(ACTION_RETENTION_DAYS, 30);
    }

    /** Days that historical inventory versions are kept (default 90). */
    public static int getHisRetentionDays() {
        Integer days = hisRetentionDays;
        return days != null ? days : Integer.getInteger(HIS_RETENTION_DAYS, 90);
    }
}
