/*
 * Stand-in for the JsView authority (licence) server, which can't be had here: a small HTTP server
 * on 127.0.0.1 that always refuses. It answers every check with a refusing verdict in the reply
 * format RemoteAuTask parses (the verdict JSON encrypted with the protocol's own AES key literal,
 * RuleManager.buildRequestBody's), and keeps the request bodies it got. It never answers a pass.
 * JsView.changeAuthorityServer(server.url()) points the code at it.
 */
package standin;

import android.util.Base64;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class AuthorityServer {
    public static final String REFUSAL = "Unauthorized (stand-in)";
    // the licence protocol's key literal, as RuleManager.buildRequestBody uses it
    private static final String PROTOCOL_KEY = "YOUR_AES_KEY_16B";

    private final HttpServer server;
    /** The request bodies as they came (Base64 of the encrypted request JSON). */
    public final List<String> bodies = Collections.synchronizedList(new ArrayList<>());
    /** When set, the reply is not JSON (the code's malformed-reply path); still no pass. */
    public volatile boolean malformed;

    public AuthorityServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/jsview/log-collector", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The request JSON of body {@code i}, decrypted with the protocol key. */
    public String request(int i) throws Exception {
        byte[] plain = cipher(Cipher.DECRYPT_MODE).doFinal(Base64.decode(bodies.get(i), Base64.DEFAULT));
        return new String(plain, StandardCharsets.UTF_8);
    }

    /** The protocol's encoding of a text: AES/ECB/PKCS5 with the key literal, then Base64. */
    public static String encode(String plain) throws Exception {
        byte[] sealed = cipher(Cipher.ENCRYPT_MODE).doFinal(plain.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(sealed, Base64.NO_WRAP);
    }

    private static Cipher cipher(int mode) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(PROTOCOL_KEY.getBytes(StandardCharsets.UTF_8), "AES"));
        return cipher;
    }

    private void handle(HttpExchange ex) throws IOException {
        if (!"POST".equals(ex.getRequestMethod())) {
            ex.sendResponseHeaders(405, -1);
            ex.close();
            return;
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = ex.getRequestBody()) {
            in.transferTo(body);
        }
        bodies.add(body.toString(StandardCharsets.UTF_8));
        String reply;
        try {
            reply = malformed ? "refused" : "{\"code\":0,\"data\":\""
                    + encode("{\"state\":0,\"msg\":\"" + REFUSAL + "\",\"rules\":[]}") + "\"}";
        } catch (Exception e) {
            throw new IOException(e);
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
