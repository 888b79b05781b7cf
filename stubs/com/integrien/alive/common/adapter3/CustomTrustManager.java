// Replacement of outside code (not served by any registry): written from this project's callers.
package com.integrien.alive.common.adapter3;

import com.integrien.alive.common.util.ApacheInstanceLoggerFactory;

import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.X509TrustManager;

import org.apache.commons.logging.Log;

/**
 * Trusts exactly the certificates added to it: a peer is trusted when a certificate of its chain
 * is one of them. With none added, no peer is trusted.
 */
public class CustomTrustManager implements X509TrustManager {

    private final Log logger;
    private final List<X509Certificate> trusted = new CopyOnWriteArrayList<X509Certificate>();

    public CustomTrustManager(ApacheInstanceLoggerFactory loggerFactory) {
        this.logger = loggerFactory.getLogger(CustomTrustManager.class);
    }

    /** Adds certificates to trust; certificates other than X.509 are rejected. */
    public void addCertificates(Collection<? extends Certificate> certificates) throws CertificateException {
        for (Certificate c : certificates) {
            if (!(c instanceof X509Certificate)) {
                throw new CertificateException("not an X.509 certificate: " + c.getType());
            }
            if (!trusted.contains(c)) {
                trusted.add((X509Certificate) c);
            }
        }
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        check(chain);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        check(chain);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return trusted.toArray(new X509Certificate[0]);
    }

    private void check(X509Certificate[] chain) throws CertificateException {
        if (chain == null || chain.length == 0) {
            throw new CertificateException("empty certificate chain");
        }
        for (X509Certificate c : chain) {
            if (trusted.contains(c)) {
                c.checkValidity();
                return;
            }
        }
        List<String> subjects = new ArrayList<String>();
        for (X509Certificate c : chain) {
            subjects.add(c.getSubjectX500Principal().getName());
        }
        logger.warn("untrusted certificate chain: " + subjects);
        throw new CertificateException("certificate chain is not trusted: " + subjects);
    }
}
