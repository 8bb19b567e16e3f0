/*
 * Stand-in for the Sentry ingest endpoint, which can't be had here: a small HTTP server on
 * 127.0.0.1 (port 0) that accepts the envelopes Sentry POSTs to /api/<projectId>/envelope/,
 * checks the sentry_key of X-Sentry-Auth against its DSN, decodes each envelope (gzip, items
 * split by their length) and keeps them in arrival order. dsn() is what a run gives Sentry as the
 * manifest meta-data io.sentry.dsn; awaitItem(...) waits, bounded, for an item to arrive.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.GZIPInputStream;

public final class SentryIngest {
    public static final String PUBLIC_KEY = "standinkey";
    public static final String PROJECT_ID = "42";

    /** One item of an envelope: its header JSON and its payload bytes. */
    public static final class Item {
        public final JSONObject header;
        public final byte[] payload;

        Item(JSONObject header, byte[] payload) {
            this.header = header;
            this.payload = payload;
        }

        public String type() {
            return header.optString("type");
        }

        public String text() {
            return new String(payload, StandardCharsets.UTF_8);
        }

        public JSONObject json() throws JSONException {
            return new JSONObject(text());
        }
    }

    /** One decoded envelope: its header JSON and its items, in order. */
    public static final class Envelope {
        public final JSONObject header;
        public final List<Item> items;

        Envelope(JSONObject header, List<Item> items) {
            this.header = header;
            this.items = items;
        }

        public Item item(String type) {
            for (Item item : items) {
                if (item.type().equals(type)) {
                    return item;
                }
            }
            return null;
        }
    }

    private final HttpServer server;
    private final List<Envelope> envelopes = new ArrayList<>();

    public SentryIngest() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String dsn() {
        return "http://" + PUBLIC_KEY + "@127.0.0.1:" + server.getAddress().getPort() + "/" + PROJECT_ID;
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized List<Envelope> envelopes() {
        return new ArrayList<>(envelopes);
    }

    /**
     * Waits at most {@code timeoutMs} for an envelope holding an item of {@code type} (and, when
     * {@code eventId} is not null, whose header names that event id); null if none came.
     */
    public synchronized Envelope awaitItem(String type, String eventId, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        for (int seen = 0; ; ) {
            for (; seen < envelopes.size(); seen++) {
                Envelope e = envelopes.get(seen);
                if (e.item(type) != null && (eventId == null || eventId.equals(e.header.optString("event_id")))) {
                    return e;
                }
            }
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                return null;
            }
            wait(left);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (!path.equals("/api/" + PROJECT_ID + "/envelope/")) {
                answer(ex, 404, "");
                return;
            }
            if (!"POST".equals(ex.getRequestMethod())) {
                answer(ex, 405, "");
                return;
            }
            String auth = ex.getRequestHeaders().getFirst("X-Sentry-Auth");
            if (auth == null || !Arrays.asList(auth.replace("Sentry ", "").split("\\s*,\\s*"))
                    .contains("sentry_key=" + PUBLIC_KEY)) {
                answer(ex, 401, "");
                return;
            }
            InputStream in = ex.getRequestBody();
            if ("gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding"))) {
                in = new GZIPInputStream(in);
            }
            Envelope envelope;
            try {
                envelope = parse(in.readAllBytes());
            } catch (JSONException | RuntimeException e) {
                answer(ex, 400, "");
                return;
            }
            synchronized (this) {
                envelopes.add(envelope);
                notifyAll();
            }
            answer(ex, 200, "{\"id\":" + JSONObject.quote(envelope.header.optString("event_id")) + "}");
        } finally {
            ex.close();
        }
    }

    private static Envelope parse(byte[] body) throws JSONException {
        int[] pos = {0};
        JSONObject header = new JSONObject(line(body, pos));
        List<Item> items = new ArrayList<>();
        while (pos[0] < body.length) {
            String h = line(body, pos);
            if (h.isEmpty()) {
                continue;
            }
            JSONObject itemHeader = new JSONObject(h);
            byte[] payload;
            if (itemHeader.has("length")) {
                int len = itemHeader.getInt("length");
                payload = Arrays.copyOfRange(body, pos[0], pos[0] + len);
                pos[0] += len;
                if (pos[0] < body.length && body[pos[0]] == '\n') {
                    pos[0]++;
                }
            } else {
                payload = line(body, pos).getBytes(StandardCharsets.UTF_8);
            }
            items.add(new Item(itemHeader, payload));
        }
        return new Envelope(header, items);
    }

    /** The text up to the next newline (or the end), moving pos past it. */
    private static String line(byte[] body, int[] pos) {
        int start = pos[0];
        int end = start;
        while (end < body.length && body[end] != '\n') {
            end++;
        }
        pos[0] = Math.min(end + 1, body.length);
        return new String(body, start, end - start, StandardCharsets.UTF_8);
    }

    private static void answer(HttpExchange ex, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        }
    }
}
