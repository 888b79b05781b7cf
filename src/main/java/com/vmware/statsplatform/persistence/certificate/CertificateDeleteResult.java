/*
 * Outcome of a certificate delete: the affected trust objects and a flag for a reference error,
 * which starts out false.
 */
package com.vmware.statsplatform.persistence.certificate;

import com.vmware.vcops.platform.api.model.certificate.CertificateTrustObject;

import java.util.ArrayList;
import java.util.List;

public class CertificateDeleteResult {
    private List<CertificateTrustObject> certificateTrustObjects;
    private boolean referenceError = false;

    public CertificateDeleteResult() {
        certificateTrustObjects = new ArrayList<CertificateTrustObject>();
    }

    public List<CertificateTrustObject> getCertificateTrustObjects() {
        return certificateTrustObjects;
    }

    /**
     * Null clears the existing list in place, so the getter never returns null; a non-null list is
     * copied, so later changes to the caller's list do not show here.
     */
    public void setCertificateTrustObjects(
            List<CertificateTrustObject> certificateTrustObjects) {
        if (certificateTrustObjects == null) {
            this.certificateTrustObjects.clear();
        } else {
            this.certificateTrustObjects = new ArrayList<CertificateTrustObject>(certificateTrustObjects);
        }

    }

    public boolean isReferenceError() {
        return referenceError;
    }

    public void setReferenceError(boolean referenceError) {
        this.referenceError = referenceError;
    }

}
