/*
 * Makes the trust decision for the TLS context that CompatSSLSocketFactory builds, passing each
 * chain and auth type straight on with no checks of its own.
 */
package app.jsview.core;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

import app.jsview.util.AuthorityTransport;

/**
 * Client and server chains both go through AuthorityTransport.checkCertificates, which rejects a chain
 * by throwing CertificateException.
 */
public final class LenientTrustManager implements X509TrustManager {
    @Override
    public final void checkClientTrusted(final X509Certificate[] chain, final String authType) throws CertificateException {
        AuthorityTransport.checkCertificates(chain, authType);
    }

    @Override
    public final void checkServerTrusted(final X509Certificate[] chain, final String authType) throws CertificateException {
        AuthorityTransport.checkCertificates(chain, authType);
    }

    @Override
    public final X509Certificate[] getAcceptedIssuers() {
        // An empty array names no accepted CA, so the outcome rests wholly on checkCertificates.
        return new X509Certificate[0];
    }
}
