// Replacement of outside code (not served by any registry): written from this project's callers.
package com.integrien.alive.common.exception;

import com.vmware.vcops.common.l10n.LocalizedMsg;

/** A failure while processing the content describe of an adapter, with a message for users. */
public class ContentDescribeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final LocalizedMsg localizedMsg;

    public ContentDescribeException(String message, LocalizedMsg localizedMsg) {
        super(message);
        this.localizedMsg = localizedMsg;
    }
}
