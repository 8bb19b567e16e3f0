/*
 * Stand-in for the JsView core update server, which can't be had here: a small HTTP server on
 * 127.0.0.1 that serves the config JSON and the core zips in the format CoreConfigParser reads.
 * Each revision it serves is built from what the run adds (its revision, v8 revision and file
 * contents); it keeps the requests it got. JsView.changeCoreUpdateUrl(server.updateUrl()) points
 * the code at it.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class CoreUpdateServer {
    public static final String LIB_DIR = "jni/armeabi-v7a";
    public static final String DEX_DIR = "assets/jsview_core/dex";
    public static final String JS_DIR = "assets/jsview_core/js/jsviewcore";

    private final HttpServer server;
    private final Map<String, JSONObject> configs = new LinkedHashMap<>();
    private final Map<String, byte[]> files = new LinkedHashMap<>();
    /** "GET /core/..." lines, in arrival order, each with its Cookie and Host headers. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    /** The suffix the server expects after a config's name (the client's coreUpdateSuffix). */
    public volatile String configSuffix = "";

    public CoreUpdateServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/core/", this::handle);
        server.start();
    }

    public String updateUrl() {
        return "http://127.0.0.1:" + port() + "/core";
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * Serves core revision {@code coreKey} (as the client asks for it, e.g. "1234_release_build")
     * with v8 revision {@code v8Rev}; the zips hold the named files with the given contents.
     */
    public void addCore(String coreKey, int v8Rev, byte[] dex, byte[] forgeLib, byte[] js) throws Exception {
        String v8Zip = "v8-" + v8Rev + ".zip";
        // one v8 zip per v8 revision: the first core that names it gives its content
        byte[] v8 = files.containsKey(v8Zip) ? files.get(v8Zip)
                : zip(new String[]{LIB_DIR + "/libv8." + v8Rev + ".so"}, new byte[][]{forgeLib});
        byte[] core = zip(new String[]{LIB_DIR + "/libforge.so", DEX_DIR + "/jsviewcore.dex", JS_DIR + "/jsviewcore.js"},
                new byte[][]{forgeLib, dex, js});
        files.put(v8Zip, v8);
        files.put(coreKey + ".zip", core);
        JSONObject data = new JSONObject()
                .put("libDir", LIB_DIR).put("dexDir", DEX_DIR).put("jsDir", JS_DIR)
                .put("v8", info("v8-" + v8Rev, "./" + v8Zip, v8, "libv8." + v8Rev + ".so"))
                .put("core", info(coreKey, "./" + coreKey + ".zip", core, "libforge.so", "jsviewcore.dex", "jsviewcore.js"));
        configs.put(coreKey, new JSONObject().put("data", data));
    }

    /** Serves {@code coreKey} with an MD5 that does not match its zip. */
    public void breakMd5(String coreKey) throws Exception {
        JSONObject core = configs.get(coreKey).getJSONObject("data").getJSONObject("core");
        core.put("md5", md5("not the zip".getBytes(StandardCharsets.UTF_8)));
    }

    private static JSONObject info(String version, String url, byte[] zip, String... names) throws Exception {
        return new JSONObject().put("version", version).put("url", url).put("md5", md5(zip))
                .put("files", new JSONArray(names));
    }

    private void handle(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring("/core/".length());
        requests.add(ex.getRequestMethod() + " /core/" + name + " Cookie=" + ex.getRequestHeaders().getFirst("Cookie")
                + " Host=" + ex.getRequestHeaders().getFirst("Host"));
        byte[] body = null;
        String type = "application/zip";
        if (files.containsKey(name)) {
            body = files.get(name);
        } else if (name.endsWith(configSuffix)
                && configs.containsKey(name.substring(0, name.length() - configSuffix.length()))) {
            body = configs.get(name.substring(0, name.length() - configSuffix.length())).toString()
                    .getBytes(StandardCharsets.UTF_8);
            type = "application/json";
        }
        if (body == null) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** A zip whose folders come before their files, as the unzip of the updater needs. */
    public static byte[] zip(String[] names, byte[][] contents) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            List<String> dirs = new ArrayList<>();
            for (int i = 0; i < names.length; i++) {
                String[] parts = names[i].split("/");
                String dir = "";
                for (int p = 0; p < parts.length - 1; p++) {
                    dir += parts[p] + "/";
                    if (!dirs.contains(dir)) {
                        dirs.add(dir);
                        zip.putNextEntry(new ZipEntry(dir));
                        zip.closeEntry();
                    }
                }
                zip.putNextEntry(new ZipEntry(names[i]));
                zip.write(contents[i]);
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    private static String md5(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
