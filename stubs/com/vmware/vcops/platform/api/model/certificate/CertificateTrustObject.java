// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.platform.api.model.certificate;

import java.io.Serializable;

public class CertificateTrustObject implements Serializable {

    private static final long serialVersionUID = 1L;
}
