// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.platform.api.model.certificate;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.UUID;

/**
 * Helpers for lists of {@link CertificateTrustObject}.
 */
public final class CertificateTrustObjectUtils {

    private CertificateTrustObjectUtils() {
    }

    /** The resource UUIDs of the adapter instances among the trust objects; empty for null. */
    public static Collection<UUID> getAIResourceUuids(Collection<CertificateTrustObject> trustObjects) {
        Collection<UUID> result = new LinkedHashSet<UUID>();
        if (trustObjects != null) {
            for (CertificateTrustObject trustObject : trustObjects) {
                if (trustObject != null
                        && trustObject.getType() == CertificateTrustObject.CertificateTrustObjectType.ADAPTER_INSTANCE
                        && trustObject.getCertificateTrustObjectId() != null) {
                    result.add(UUID.fromString(trustObject.getCertificateTrustObjectId()));
                }
            }
        }
        return result;
    }
}
