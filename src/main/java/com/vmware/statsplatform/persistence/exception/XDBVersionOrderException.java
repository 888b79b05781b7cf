/*
 * XDBError subtype that carries the latest version date it was raised with; both constructors
 * reject a null date, and neither sets a message.
 */
package com.vmware.statsplatform.persistence.exception;

import java.util.Date;

public class XDBVersionOrderException extends XDBError {
    private static final long serialVersionUID = -9081031094123580604L;

    private final Date latestVersionDate;

    public XDBVersionOrderException(Date latestVersionDate) {
        // A null date makes the constructor throw IllegalArgumentException instead of producing
        // this exception.
        if (latestVersionDate == null) {
            throw new IllegalArgumentException ("latestVersionDate must not be null");
        }

        this.latestVersionDate = latestVersionDate;
    }

    public XDBVersionOrderException(Throwable source, Date latestVersionDate) {
        super (source);
        if (latestVersionDate == null) {
            throw new IllegalArgumentException ("latestVersionDate must not be null");
        }

        this.latestVersionDate = latestVersionDate;
    }

    /**
     * Returns the stored Date itself rather than a copy, so changes made by a caller show up in
     * this exception.
     */
    public Date getLatestVersionDate() {
        return this.latestVersionDate;
    }
}
