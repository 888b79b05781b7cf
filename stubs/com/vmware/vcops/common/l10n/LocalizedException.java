// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.common.l10n;

/**
 * Checked exception carrying a {@link LocalizedMsg}.
 */
public class LocalizedException extends Exception {
    private static final long serialVersionUID = 1L;

    private final LocalizedMsg localizedMsg;

    public LocalizedException(String message, LocalizedMsg localizedMsg) {
        super(message);
        this.localizedMsg = localizedMsg;
    }

    public LocalizedMsg getLocalizedMsg() {
        return localizedMsg;
    }
}
