/*
 * Stand-in for the mini-app host, which can't be had here: a small HTTP server on 127.0.0.1 that
 * serves a mini app's files built from a run's own input, in the layout JsViewHelpers.install
 * reads: <base>/jsv-info.json, <base>/dist.dat (a zip encrypted with the localizationKey
 * password), <base>/engine.js, and the app's pages under <base>/<version>/. The run puts the app
 * URL it returns in JSViewApp's config "jsvappid.<id>"; the server keeps the paths it was asked.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import net.lingala.zip4j.io.outputstream.ZipOutputStream;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.EncryptionMethod;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class MiniAppHost {
    private final HttpServer server;
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /** Request paths, in arrival order. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    public MiniAppHost() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * Publishes version {@code version} of app {@code appId} needing core range {@code core}: its
     * page tree (path, text pairs; a jsv-list.json listing them is added) goes into dist.dat under
     * {@code password} and is served as pages too. Returns the app URL,
     * {@code <base>/<appId>/<version>/index.html}.
     */
    public String publish(String appId, String version, String core, String password, String... pathAndText)
            throws Exception {
        String base = "/" + appId;
        String[] tree = new String[pathAndText.length + 2];
        System.arraycopy(pathAndText, 0, tree, 0, pathAndText.length);
        org.json.JSONArray list = new org.json.JSONArray();
        for (int i = 0; i < pathAndText.length; i += 2) {
            list.put(pathAndText[i]);
            files.put(base + "/" + version + "/" + pathAndText[i], bytes(pathAndText[i + 1]));
        }
        tree[tree.length - 2] = "jsv-list.json";
        tree[tree.length - 1] = list.toString();
        files.put(base + "/dist.dat", encryptedZip(password, tree));
        files.put(base + "/engine.js", bytes("/* engine of " + appId + " " + version + " */"));
        JSONObject info = new JSONObject().put("AppName", appId).put("AppVersion", version)
                .put("EngineJsUrl", base() + base + "/engine.js").put("Core", core);
        files.put(base + "/jsv-info.json", bytes(new JSONObject().put("version", info).toString()));
        return base() + base + "/" + version + "/index.html";
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        requests.add(path);
        byte[] body = files.get(path);
        if (body == null) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    /** A zip4j AES zip of path/text pairs under password. */
    public static byte[] encryptedZip(String password, String... pathAndText) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes, password.toCharArray())) {
            for (int i = 0; i < pathAndText.length; i += 2) {
                ZipParameters p = new ZipParameters();
                p.setEncryptFiles(true);
                p.setEncryptionMethod(EncryptionMethod.AES);
                p.setFileNameInZip(pathAndText[i]);
                out.putNextEntry(p);
                out.write(bytes(pathAndText[i + 1]));
                out.closeEntry();
            }
        }
        return bytes.toByteArray();
    }
}
