// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.platform.api.model.certificate;

import java.io.Serializable;
import java.util.Objects;

/**
 * Something that trusts a certificate: its kind and its id (for an adapter instance, its
 * resource UUID).
 */
public class CertificateTrustObject implements Serializable {

    private static final long serialVersionUID = 1L;

    public enum CertificateTrustObjectType {
        ADAPTER_INSTANCE
    }

    private CertificateTrustObjectType type;

    private String certificateTrustObjectId;

    public CertificateTrustObject() {
    }

    public CertificateTrustObject(CertificateTrustObjectType type, String certificateTrustObjectId) {
        this.type = type;
        this.certificateTrustObjectId = certificateTrustObjectId;
    }

    public CertificateTrustObjectType getType() {
        return type;
    }

    public String getCertificateTrustObjectId() {
        return certificateTrustObjectId;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof CertificateTrustObject)) {
            return false;
        }
        CertificateTrustObject other = (CertificateTrustObject) obj;
        return type == other.type && Objects.equals(certificateTrustObjectId, other.certificateTrustObjectId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, certificateTrustObjectId);
    }

    @Override
    public String toString() {
        return type + ":" + certificateTrustObjectId;
    }
}
