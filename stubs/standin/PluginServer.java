/*
 * Stand-in for the plugin server that DispatchTask kind 0 asks (the literal
 * https://plugin-server.example/plugin/version?...), which can't be had here: a small HTTP server on
 * 127.0.0.1 (port 0), and a TLS endpoint with the same handler behind a small CONNECT proxy. The
 * code has no setting for that address, so a run points the JVM's own https.proxyHost /
 * https.proxyPort at the proxy and trusts the endpoint's certificate for plugin-server.example,
 * made by keytool at start (useAsProxy()); 127.* addresses bypass the proxy. /plugin/version answers the reply set by the run
 * (default {"code":0,"data":{"url":"<this server>/zip/<packageName>.zip"}}); /zip/... serves the
 * zip bytes set by the run.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public final class PluginServer {
    private final HttpServer server;
    private final HttpsServer tls;
    private final ServerSocket proxy;
    private final SSLContext ssl;
    private final SSLSocketFactory plainFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
    /** Request lines seen: the request URI (over TLS: https://Host + path). */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    /** The version reply; null = the default pointing at this server's zip. */
    public volatile String versionReply;
    public volatile int versionStatus = 200;
    public volatile byte[] zip = new byte[0];

    public PluginServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        ssl = makeSsl();
        tls = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        tls.setHttpsConfigurator(new HttpsConfigurator(ssl));
        tls.createContext("/", this::handle);
        tls.start();
        proxy = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        daemon(this::tunnel);
    }

    /** TLS with a key and certificate for plugin-server.example, made by the JDK's keytool. */
    private static SSLContext makeSsl() throws Exception {
        File store = File.createTempFile("plugin-server", ".p12");
        store.delete(); // keytool makes it
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keyalg", "RSA", "-alias", "plugin-server", "-dname", "CN=plugin-server.example",
                "-ext", "SAN=dns:plugin-server.example", "-validity", "2", "-keystore", store.getPath(),
                "-storepass", "standin", "-keypass", "standin", "-storetype", "PKCS12").redirectErrorStream(true).start();
        String out = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (keytool.waitFor() != 0) {
            throw new IOException("keytool: " + out);
        }
        KeyStore keys = KeyStore.getInstance(store, "standin".toCharArray());
        store.delete();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "standin".toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keys);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        return context;
    }

    private static void daemon(Runnable run) {
        Thread thread = new Thread(run);
        thread.setDaemon(true);
        thread.start();
    }

    /** Takes one CONNECT (and waits for the next on a new thread), then pipes its bytes to the TLS endpoint and back. */
    private void tunnel() {
        try (Socket client = proxy.accept(); Socket endpoint = new Socket("127.0.0.1", tls.getAddress().getPort())) {
            daemon(this::tunnel);
            InputStream in = client.getInputStream();
            for (int last = 0, c = 0; last != 0x0d0a0d0a; last = last << 8 | c) { // up to the head's blank line
                if ((c = in.read()) < 0) {
                    return;
                }
            }
            client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            daemon(() -> pipe(endpoint, client));
            pipe(client, endpoint);
        } catch (IOException closed) {
            // stop() closed the proxy, or a side went away
        }
    }

    private static void pipe(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
            to.shutdownOutput();
        } catch (IOException closed) {
            // a side went away
        }
    }

    public String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Points the JVM's HTTPS proxy here and trusts the TLS endpoint, so plugin-server.example reaches it. */
    public void useAsProxy() {
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", Integer.toString(proxy.getLocalPort()));
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
    }

    public void stop() {
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
        HttpsURLConnection.setDefaultSSLSocketFactory(plainFactory);
        server.stop(0);
        tls.stop(0);
        try {
            proxy.close();
        } catch (IOException ignored) {
            // already closed
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        String uri = ex instanceof HttpsExchange ? "https://" + ex.getRequestHeaders().getFirst("Host") + ex.getRequestURI()
                : ex.getRequestURI().toString();
        String reply = versionReply;
        int replyStatus = versionStatus;
        requests.add(uri);
        String path = ex.getRequestURI().getPath();
        byte[] body;
        int status = 200;
        if (path.equals("/plugin/version")) {
            String query = ex.getRequestURI().getRawQuery();
            String pkg = query == null ? "" : query.replaceAll("^.*packageName=([^&]*).*$", "$1");
            reply = reply != null ? reply
                    : "{\"code\":0,\"data\":{\"url\":\"" + base() + "/zip/" + pkg + ".zip\"}}";
            body = reply.getBytes(StandardCharsets.UTF_8);
            status = replyStatus;
        } else if (path.startsWith("/zip/")) {
            body = zip;
        } else {
            body = new byte[0];
            status = 404;
        }
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
