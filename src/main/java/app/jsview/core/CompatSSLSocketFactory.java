/*
 * Builds TLS sockets through a context whose trust decisions come from a LenientTrustManager, and
 * narrows every socket it returns to a shared protocol list and, below API 21, a shared
 * cipher-suite list. Both lists are computed once in the static initializer from a throwaway
 * default socket, so every instance uses the same values. The three overloads that take a host
 * name swap in hostAlt when it is set; the two InetAddress overloads keep the given address. Each
 * overload then applies the lists to the new socket before returning it.
 */
package app.jsview.core;

import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

public final class CompatSSLSocketFactory extends SSLSocketFactory {
    /** SDK level limit that HttpClient sets and reads for its compatibility paths. */
    public static int compatSdkLimit;

    /**
     * Supported protocols of the default socket minus any whose name contains SSL; stays null if
     * that socket is null.
     */
    public static String[] protocols;
    /**
     * Set only below API 21; null on newer platforms, where the getters return the delegate's
     * lists and createSocket leaves the enabled suites alone.
     */
    public static String[] cipherSuites;
    /**
     * Socket factory of the TLS context built in the constructor; every overload creates its
     * socket through it.
     */
    public final SSLSocketFactory delegate;
    /**
     * When non-null, replaces the host name in the String-host overloads.
     */
    public String hostAlt = null;

    static {
        try {
            // An unconnected socket, used only to read the supported and enabled protocol and
            // cipher lists.
            final SSLSocket socket = (SSLSocket) SSLSocketFactory.getDefault().createSocket();
            if (socket != null) {
                // update protocols
                {
                    List<String> filteredProtocols = new LinkedList<>();
                    for (String protocolStr : socket.getSupportedProtocols()) {
                        // Case-insensitive match: SSLv3 is dropped, while TLSv1.2 or TLSv1.3 is
                        // kept.
                        if (protocolStr.toUpperCase().contains("SSL")) {
                            continue;
                        }
                        filteredProtocols.add(protocolStr);
                    }
                    protocols = filteredProtocols.toArray(new String[filteredProtocols.size()]);
                }
                // update cipher suites on old platforms
                if (Build.VERSION.SDK_INT < 21) {
                    final List<String> suggestedCiphers = Arrays.asList(
                            "TLS_RSA_WITH_AES_256_GCM_SHA384",
                            "TLS_RSA_WITH_AES_128_GCM_SHA256",
                            "TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA256",
                            "TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256",
                            "TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384",
                            "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256",
                            "TLS_ECHDE_RSA_WITH_AES_128_GCM_SHA256",

                            "TLS_RSA_WITH_3DES_EDE_CBC_SHA",
                            "TLS_RSA_WITH_AES_128_CBC_SHA",
                            "TLS_RSA_WITH_AES_256_CBC_SHA",

                            "TLS_ECDHE_ECDSA_WITH_3DES_EDE_CBC_SHA",
                            "TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA",
                            "TLS_ECDHE_RSA_WITH_3DES_EDE_CBC_SHA",
                            "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA"
                    );
                    final List<String> currentCiphers = Arrays.asList(socket.getSupportedCipherSuites());
                    // retainAll modifies the set on which it's called
                    final Set<String> set = new HashSet<String>(suggestedCiphers);
                    // Intersection then union: with suggested {A,B,C}, supported {A,C,D} and
                    // enabled {D,E}, the set ends as {A,C,D,E}; being a HashSet, it keeps no
                    // order.
                    set.retainAll(currentCiphers);
                    set.addAll(new HashSet<String>(Arrays.asList(socket.getEnabledCipherSuites())));

                    cipherSuites = set.toArray(new String[set.size()]);
                }
            }
        } catch (final IOException err) {
            // Thrown from the static initializer, this surfaces as ExceptionInInitializerError and
            // the class cannot be used.
            throw new RuntimeException(err);
        }
    }

    /**
     * Null key managers and SecureRandom leave those to the provider's defaults; only trust
     * checking is replaced.
     */
    public CompatSSLSocketFactory(final LenientTrustManager trustManager, final String hostname) {
        try {
            final SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, new X509TrustManager[] {trustManager}, null);
            delegate = sslContext.getSocketFactory();
            hostAlt = hostname;
        } catch (final GeneralSecurityException err) {
            // A failure to get or initialise the TLS context is turned into an AssertionError.
            throw new AssertionError();
        }
    }

    @Override
    public final Socket createSocket(final Socket s, final String host, final int port, final boolean autoClose) throws IOException {
        // The given socket s is layered over; with hostAlt set, the delegate gets hostAlt as the
        // host for the TLS handshake, while port and autoClose pass through unchanged.
        String usedHost = host;
        if (this.hostAlt != null) {
            Log.d("SSLSocketFactoryCompat", "createSocket with socket, host alt [" + host + "]->[" + this.hostAlt + "]");
            usedHost = this.hostAlt;
        }
        final Socket socket = delegate.createSocket(s, usedHost, port, autoClose);
        if (socket instanceof SSLSocket) {
            final SSLSocket sslSocket = (SSLSocket) socket;
            // Null only when the static initializer got no default socket; then the delegate's
            // protocols stay enabled.
            if (protocols != null) {
                sslSocket.setEnabledProtocols(protocols);
            }
            // Below API 21 the static list replaces the enabled suites; on newer platforms the
            // delegate's choice is kept.
            if (Build.VERSION.SDK_INT < 21 && cipherSuites != null) {
                sslSocket.setEnabledCipherSuites(cipherSuites);
            }
        }
        return socket;
    }

    @Override
    public final String[] getDefaultCipherSuites() {
        // The static list below API 21; on API 21 and up, where it is null, the delegate's.
        return cipherSuites != null ? cipherSuites : delegate.getDefaultCipherSuites();
    }

    @Override
    public final String[] getSupportedCipherSuites() {
        // Same fallback as getDefaultCipherSuites, so below API 21 both getters return the same
        // array.
        return cipherSuites != null ? cipherSuites : delegate.getSupportedCipherSuites();
    }

    @Override
    public final Socket createSocket(final String host, final int port) throws IOException {
        String usedHost = host;
        if (this.hostAlt != null) {
            Log.d("SSLSocketFactoryCompat", "createSocket host alt [" + host + "]->[" + this.hostAlt + "]");
            usedHost = this.hostAlt;
        }

        // With hostAlt set, the connection itself goes to hostAlt, not to host.
        final Socket socket = delegate.createSocket(usedHost, port);
        if (socket instanceof SSLSocket) {
            final SSLSocket sslSocket = (SSLSocket) socket;
            if (protocols != null) {
                sslSocket.setEnabledProtocols(protocols);
            }
            if (Build.VERSION.SDK_INT < 21 && cipherSuites != null) {
                sslSocket.setEnabledCipherSuites(cipherSuites);
            }
        }
        return socket;
    }

    @Override
    public final Socket createSocket(final String host, final int port, final InetAddress localHost, final int localPort) throws IOException {
        String usedHost = host;
        if (this.hostAlt != null) {
            Log.d("SSLSocketFactoryCompat", "createSocket with InetAddress, host alt [" + host + "]->[" + this.hostAlt + "]");
            usedHost = this.hostAlt;
        }
        // Same swap as the two-argument overload, also binding the local side to localHost and
        // localPort.
        final Socket socket = delegate.createSocket(usedHost, port, localHost, localPort);
        if (socket instanceof SSLSocket) {
            final SSLSocket sslSocket = (SSLSocket) socket;
            if (protocols != null) {
                sslSocket.setEnabledProtocols(protocols);
            }
            if (Build.VERSION.SDK_INT < 21 && cipherSuites != null) {
                sslSocket.setEnabledCipherSuites(cipherSuites);
            }
        }
        return socket;
    }

    @Override
    public final Socket createSocket(final InetAddress host, final int port) throws IOException {
        // An already resolved address takes no hostAlt swap; only protocols and cipher suites are
        // applied.
        final Socket socket = delegate.createSocket(host, port);
        if (socket instanceof SSLSocket) {
            final SSLSocket sslSocket = (SSLSocket) socket;
            if (protocols != null) {
                sslSocket.setEnabledProtocols(protocols);
            }
            if (Build.VERSION.SDK_INT < 21 && cipherSuites != null) {
                sslSocket.setEnabledCipherSuites(cipherSuites);
            }
        }
        return socket;
    }

    @Override
    public final Socket createSocket(final InetAddress host, final int port, final InetAddress localHost, final int localPort) throws IOException {
        // As the two-argument InetAddress overload, with a bound local address and port.
        final Socket socket = delegate.createSocket(host, port, localHost, localPort);
        if (socket instanceof SSLSocket) {
            final SSLSocket sslSocket = (SSLSocket) socket;
            if (protocols != null) {
                sslSocket.setEnabledProtocols(protocols);
            }
            if (Build.VERSION.SDK_INT < 21 && cipherSuites != null) {
                sslSocket.setEnabledCipherSuites(cipherSuites);
            }
        }
        return socket;
    }
}
