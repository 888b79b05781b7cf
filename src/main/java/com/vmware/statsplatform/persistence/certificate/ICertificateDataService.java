/*
 * Storage operations for CertificateData records, which are looked up and deleted by thumbprint.
 */
package com.vmware.statsplatform.persistence.certificate;

import java.util.Collection;

public interface ICertificateDataService {
    public void addOrUpdateCertificate(CertificateData certificateJob);
    public void addOrUpdateCertificate(CertificateData certificateJob, boolean overwriteHostname);
    public CertificateDeleteResult deleteCertificate(String thumbprint, boolean force);
    public CertificateData getCertificate(String thumbprint);
    public Collection<CertificateData> getAllCertificates();
}
