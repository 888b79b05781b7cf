/*
 * Reports the outcome of an insert: either the XDBDocumentID of the stored document, or one or
 * more errors passed to the parent class.
 */
package com.vmware.statsplatform.persistence.his;

import com.vmware.vcops.platform.common.XDBDocumentID;

import java.util.List;

public class HisInsertResult extends HisInventoryServiceResult {
    private static final long serialVersionUID = 876249624648681079L;

    /**
     * Set only by the first constructor; it is null whenever the result is built from a message,
     * an error or an error list.
     */
    private final XDBDocumentID documentID;

    public HisInsertResult(XDBDocumentID documentID) {
        this.documentID = documentID;
    }

    public HisInsertResult(String errorMessage) {
        super(errorMessage);
        this.documentID = null;
    }

    public HisInsertResult(HisInventoryServiceError error) {
        super(error);
        this.documentID = null;
    }

    public HisInsertResult(List<HisInventoryServiceError> errors) {
        super(errors);
        this.documentID = null;
    }

    public XDBDocumentID getDocumentID() {
        return documentID;
    }
}
