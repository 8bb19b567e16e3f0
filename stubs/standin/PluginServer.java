/*
 * Stand-in for the plugin server that DispatchTask kind 0 asks (the literal
 * http://plugin-server.example/plugin/version?...), which can't be had here: a small HTTP server on
 * 127.0.0.1 (port 0). The code has no setting for that address, so a run points the JVM's own
 * http.proxyHost / http.proxyPort at this server (useAsProxy()); the request then arrives in
 * absolute form and 127.* addresses still bypass the proxy. /plugin/version answers the reply
 * set by the run (default {"code":0,"data":{"url":"<this server>/zip/<packageName>.zip"}});
 * /zip/... serves the zip bytes set by the run.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class PluginServer {
    private final HttpServer server;
    /** Request lines seen: the full request URI, as the proxy form sends it. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    /** The version reply; null = the default pointing at this server's zip. */
    public volatile String versionReply;
    public volatile int versionStatus = 200;
    public volatile byte[] zip = new byte[0];

    public PluginServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Points the JVM's HTTP proxy at this server, so plugin-server.example reaches it. */
    public void useAsProxy() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(server.getAddress().getPort()));
    }

    public void stop() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String uri = ex.getRequestURI().toString();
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
