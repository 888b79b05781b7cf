package com.vmware.statsplatform.persistence.impl;

import com.integrien.alive.common.adapter3.CustomTrustManager;
import com.integrien.alive.common.util.ApacheInstanceLoggerFactory;
import com.vmware.statsplatform.persistence.certificate.CertificateData;
import com.vmware.statsplatform.persistence.certificate.ICertificateDataService;
import com.vmware.vcops.platform.api.model.certificate.CertificateTrustObject;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.xml.bind.DatatypeConverter;

/**
 * A factory for creating CustomTrustManager objects backed
 * by a certificate data service.
 */
public class CertificateDataServiceBackedCustomTrustManagerFactory {

    /**
     * Checked exception for a thumbprint and trust object pair that is not registered.
     */
    public static class CertificateNotFoundException extends Exception {
        private static final long serialVersionUID = 5198153823880760952L;

        /**
         * Constructor.
         *
         * @param message the message
         */
        public CertificateNotFoundException(String message) {
            super(message);
        }
    }

    /**
     * Creates a CustomTrustManager with a certificate if the thumbprint and
     * certificateTrustObject exist in the certificateDataService.
     *
     * @param certificateDataService current certificate data service
     * @param thumbprint the thumbprint
     * @param trustObject the trust object
     * @throws CertificateException if there is an error generating the certificate
     * @throws CertificateNotFoundException if the certificate is not found
     * @return CustomTrustManager the custom trust manager
     */
    public static CustomTrustManager createTrustManager(
            ICertificateDataService certificateDataService, String thumbprint,
            CertificateTrustObject trustObject) throws CertificateException, CertificateNotFoundException {

        // A null or empty thumbprint gives a trust manager with no certificate. Otherwise the
        // trust object must have a non-empty id and appear in that certificate's trust list, or
        // CertificateNotFoundException is thrown.
        CertificateData trustedCertificate = null;
        if ((thumbprint != null) && !thumbprint.isEmpty()) {
            if ((trustObject == null) || (trustObject.getCertificateTrustObjectId() == null)
                    || trustObject.getCertificateTrustObjectId().isEmpty()) {
                throw new CertificateNotFoundException(
                        "CertificateTrustObject not found in certificate data service");
            }
            CertificateData certificate = certificateDataService.getCertificate(thumbprint);
            if (certificate != null) {
                Set<CertificateTrustObject> certificateTrustObjects = new HashSet<>(
                        certificate.getCertificateTrustObjects());
                // Matching relies on CertificateTrustObject's equals and hashCode.
                if (certificateTrustObjects.contains(trustObject)) {
                    trustedCertificate = certificate;
                }
            }
            if (trustedCertificate == null) {
                throw new CertificateNotFoundException(
                        "Thumbprint/CertificateTrustObject combination not found in certificate data service");
            }
        }

        CustomTrustManager trustManager;
        if (trustedCertificate == null) { // thumbprint was null or empty
            trustManager = createTrustManager();
        } else {
            // The certificate string is hex. Odd length or non-hex characters make parseHexBinary
            // throw IllegalArgumentException.
            byte[] encodedCertificate = DatatypeConverter.
                    parseHexBinary(trustedCertificate.getCertificateString());
            trustManager = createTrustManager(encodedCertificate);
        }
        return trustManager;
    }

    /**
     * Creates a CustomTrustManager and adds the encoded certificate to it,
     * if one is given.
     *
     * @param encodedCertificate the encoded certificate
     * @throws CertificateException if there is an exception generating the certificate
     * @return CustomTrustManager
     */
    public static CustomTrustManager createTrustManager(byte[] encodedCertificate)
            throws CertificateException {
        CustomTrustManager trustManager = new CustomTrustManager(
                new ApacheInstanceLoggerFactory());

        // Null or empty bytes give the same empty trust manager as the no-argument variant.
        if ((encodedCertificate != null) && (encodedCertificate.length > 0)) {
            InputStream sis = new ByteArrayInputStream(encodedCertificate);
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            // Exactly one certificate is read from the bytes. Data that is not a valid X.509
            // certificate throws CertificateException.
            trustManager
                    .addCertificates(Collections.singleton(cf.generateCertificate(sis)));
        }

        return trustManager;

    }

    /**
     * Creates a CustomTrustManager without any added certificate.
     *
     * @return CustomTrustManager
     */
    public static CustomTrustManager createTrustManager() {
        return new CustomTrustManager(new ApacheInstanceLoggerFactory());
    }

    /**
     * Private constructor.
     */
    private CertificateDataServiceBackedCustomTrustManagerFactory() {

    }

}
