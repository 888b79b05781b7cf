/*
 * Tests the certificate service and the trust managers built from it. Each certificate is stored
 * under a random thumbprint string with the same hex-encoded `DER` bytes, and is trusted by
 * adapter instance trust objects with random ids. The tests cover lookup, listing, merging trust
 * objects, deletes that are refused while the certificate is still referenced, dropping a deleted
 * resource's trust, and whether a trust manager built for a thumbprint and a trust object accepts
 * the parsed certificate.
 */
package com.vmware.statsplatform.persistence.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.integrien.alive.common.adapter3.CustomTrustManager;
import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.StartExample;
import com.vmware.statsplatform.persistence.certificate.CertificateData;
import com.vmware.statsplatform.persistence.certificate.CertificateDeleteResult;
import com.vmware.statsplatform.persistence.certificate.ICertificateDataService;
import com.vmware.vcops.platform.api.model.certificate.CertificateTrustObject;
import com.vmware.vcops.platform.api.model.certificate.CertificateTrustObject.CertificateTrustObjectType;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.UUID;

import javax.xml.bind.DatatypeConverter;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Certificates in the key-value store and the trust managers built from them.
 */
public class CertificateDataServiceTest {

    /** A self-signed certificate (CN=h17), DER in base64. */
    private static final byte[] DER = Base64.getDecoder().decode(
            "MIIBNTCB3KADAgECAgkAxOQ2zNpElFcwCgYIKoZIzj0EAwIwDjEMMAoGA1UEAxMDaDE3MCAXDTI2MTIxNzAzMjg1NloYDzIxMjYx"
            + "MTIzMDMyODU2WjAOMQwwCgYDVQQDEwNoMTcwWTATBgcqhkjOPQIBBggqhkjOPQMBBwNCAASBJg0BEGCifc4/KFKHvLdxKgUzp9B5"
            + "7VC/IjHSQMOK26+EGeTwAmMG+im03+D1ghLJWVYlOFnH/5AXzUkoTFwroyEwHzAdBgNVHQ4EFgQU+Z80h3z07Vdh+LtEhPGwjra4"
            + "VXkwCgYIKoZIzj0EAwIDSAAwRQIgb6oGyphZ/XLT084srw27WP2cT+opaRK08mV8M3+UvIsCIQDxqOXvE3xr3JYS5jUqCTIgS39h"
            + "A3TLsAYLqwBPBFZ86Q==");

    /**
     * Fetched once after start and shared by all tests.
     */
    private static ICertificateDataService certificates;

    @BeforeClass
    public static void start() {
        StartExample.start();
        certificates = SpringService.getBean(SpringService.Beans.DataService.CERTIFICATE,
                ICertificateDataService.class);
    }

    private static CertificateTrustObject adapter() {
        // A fresh random id per call, so no other stored certificate is trusted by this object.
        return new CertificateTrustObject(CertificateTrustObjectType.ADAPTER_INSTANCE, UUID.randomUUID().toString());
    }

    private static CertificateData certificate(CertificateTrustObject trustedBy) {
        // The thumbprint here is a random UUID string, not derived from the bytes; the certificate
        // string is `DER` in hex, and the `true` flag is passed unchanged.
        CertificateData cert = new CertificateData(UUID.randomUUID().toString(),
                DatatypeConverter.printHexBinary(DER), true);
        cert.addCertificateTrustObject(trustedBy);
        certificates.addOrUpdateCertificate(cert);
        return cert;
    }

    @Test
    public void certificatesAreStoredListedMergedAndDeleted() {
        CertificateTrustObject ai1 = adapter();
        CertificateTrustObject ai2 = adapter();
        CertificateData c1 = certificate(ai1);
        CertificateData c2 = certificate(ai2);
        // A lookup by thumbprint returns the stored hex string unchanged.
        assertEquals(c1.getCertificateString(), certificates.getCertificate(c1.getThumbprint()).getCertificateString());
        assertTrue(certificates.getAllCertificates().containsAll(java.util.Arrays.asList(c1, c2)));

        // merging appends the new trust objects to the stored ones; without merging they replace them
        CertificateData again = new CertificateData(c1.getThumbprint(), c1.getCertificateString(), true);
        // `again` carries only `ai2`; merging leaves [`ai1`, `ai2`] in that order instead of
        // replacing `ai1`.
        again.addCertificateTrustObject(ai2);
        certificates.addOrUpdateCertificate(again, true);
        assertEquals(java.util.Arrays.asList(ai1, ai2),
                certificates.getCertificate(c1.getThumbprint()).getCertificateTrustObjects());

        // a certificate still trusted by something is kept unless the delete is forced
        CertificateDeleteResult refused = certificates.deleteCertificate(c2.getThumbprint(), false);
        // `c2` is still trusted by `ai2`, so the unforced delete reports a reference error and
        // keeps the certificate.
        assertTrue(refused.isReferenceError());
        assertEquals(c2, certificates.getCertificate(c2.getThumbprint()));
        // The forced delete removes the certificate and reports the trust objects it had, here
        // `ai2` alone.
        CertificateDeleteResult forced = certificates.deleteCertificate(c2.getThumbprint(), true);
        assertFalse(forced.isReferenceError());
        assertEquals(java.util.Collections.singletonList(ai2), forced.getCertificateTrustObjects());
        assertNull(certificates.getCertificate(c2.getThumbprint()));
        // A null certificate is refused with `IllegalArgumentException`.
        try {
            certificates.addOrUpdateCertificate(null);
            fail("null certificate accepted");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void removingAResourceDropsItsTrustFromTheCertificates() {
        CertificateTrustObject ai = adapter();
        CertificateData cert = certificate(ai);
        ((CertificateDataService) certificates).handleResourceDelete(UUID.fromString(ai.getCertificateTrustObjectId()));
        // After `ai`'s resource is deleted, the certificate has no trust objects left, so an
        // unforced delete no longer meets a reference error.
        assertTrue(certificates.getCertificate(cert.getThumbprint()).getCertificateTrustObjects().isEmpty());
        assertFalse(certificates.deleteCertificate(cert.getThumbprint(), false).isReferenceError());
    }

    @Test
    public void trustManagerTrustsTheStoredCertificateForItsTrustObjectsOnly() throws Exception {
        CertificateTrustObject ai = adapter();
        CertificateData cert = certificate(ai);
        // The same bytes are parsed into an `X509Certificate` to act as the peer in the checks.
        X509Certificate x509 = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(DER));

        // `ai` trusts the stored certificate, so the manager accepts the peer and
        // `checkServerTrusted` with auth type "EC" returns without an exception.
        CustomTrustManager trusting = CertificateDataServiceBackedCustomTrustManagerFactory
                .createTrustManager(certificates, cert.getThumbprint(), ai);
        trusting.checkServerTrusted(new X509Certificate[] { x509 }, "EC");

        // A trust object that never trusted this thumbprint fails while the manager is being
        // built, with `CertificateNotFoundException`.
        try {
            CertificateDataServiceBackedCustomTrustManagerFactory.createTrustManager(certificates,
                    cert.getThumbprint(), adapter());
            fail("trust manager built for an object that does not trust the certificate");
        } catch (CertificateDataServiceBackedCustomTrustManagerFactory.CertificateNotFoundException expected) {
        }
        // With no thumbprint and no trust object the manager holds no certificates and rejects the
        // peer with `CertificateException`.
        CustomTrustManager empty = CertificateDataServiceBackedCustomTrustManagerFactory
                .createTrustManager(certificates, null, null);
        try {
            empty.checkServerTrusted(new X509Certificate[] { x509 }, "EC");
            fail("a trust manager without certificates trusted a peer");
        } catch (CertificateException expected) {
        }
    }
}
