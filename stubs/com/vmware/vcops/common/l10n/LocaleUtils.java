// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.common.l10n;

/**
 * Keys of the sources that localized names belong to.
 */
public final class LocaleUtils {

    /**
     * Kind of source a localized name belongs to.
     */
    public enum LocalizationSourceKindEnum {
        ADAPTER,
        SOLUTION
    }

    private LocaleUtils() {
    }

    /**
     * "kind:name", e.g. "SOLUTION:myPak".
     */
    public static String constructSourceKey(LocalizationSourceKindEnum sourceKind, String sourceName) {
        return sourceKind + ":" + sourceName;
    }
}
