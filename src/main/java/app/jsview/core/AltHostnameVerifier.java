/*
 * Checks each TLS session's certificate against the fixed altHost rather than the host the caller
 * passes, handing the match to the platform's default HttpsURLConnection verifier.
 */
package app.jsview.core;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public final class AltHostnameVerifier implements HostnameVerifier {
    public final String altHost;
    public AltHostnameVerifier(final String altHostName) {
        altHost = altHostName;
    }
    @Override
    public final boolean verify(String host, SSLSession session) {
        // the certificate is checked against the alternate host name
        return HttpsURLConnection.getDefaultHostnameVerifier().verify(altHost, session);
    }
}
