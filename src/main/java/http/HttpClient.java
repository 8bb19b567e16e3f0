/*
 * Sends an HttpRequest and wraps the status code and the body stream in an ObjectPair. The stream
 * is left open for the caller to read.
 */
package http;

import app.jsview.internal.ObjectPair;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/** Runs an HttpRequest over HttpURLConnection. */
public class HttpClient {
    /**
     * Used for both the connect timeout and the read timeout.
     */
    public int timeoutMs = 15000;

    /** The response as an ObjectPair (HTTP-response kind): status(), body(). */
    public ObjectPair doRequest(HttpRequest request) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(request.url).openConnection();
        conn.setRequestMethod(request.method != null ? request.method : "GET");
        conn.setConnectTimeout(timeoutMs);
        conn.setReadTimeout(timeoutMs);
        for (Map.Entry<String, String> header : request.headers.entrySet()) {
            conn.setRequestProperty(header.getKey(), header.getValue());
        }
        int status = conn.getResponseCode();
        // Statuses of 400 and above carry their body on the error stream, and getInputStream would
        // throw for them.
        InputStream body = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
        return new ObjectPair(status, body, ObjectPair.KIND_HTTP_RESPONSE);
    }
}
