/*
 * Opens GET connections with fixed timeouts and reads a successful reply as text. getText opens
 * its connection through getHttpConnection, requires status 200, copies the body and disconnects
 * in every case. The notify methods pass a file or an exception straight to the given callback.
 */
package com.pelravo.js_view_app.util.http;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Plain HTTP GETs of the app layer.
 */
public final class JSViewHttpRequester {
    private JSViewHttpRequester() {
    }

    public interface HttpProgressDownloadCallback {
        void onSuccess(File file);

        void onFailure(Exception e);
    }

    public interface HttpResponseCallback {
        void onResponse(String body);

        void onFailure(Exception e);
    }

    public static HttpConnection getHttpConnection(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod("GET");
        // Connecting and reading each wait at most 15000 ms, that is 15 seconds. A caller may
        // change the read timeout later through HttpConnection.
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(15000);
        return new HttpConnection(conn);
    }

    /** Body of a 200 reply as UTF-8; any other status is an IOException. */
    public static String getText(String url) throws IOException {
        HttpConnection conn = getHttpConnection(url);
        try {
            // getResponseCode sends the request, so a 404 or 500 reply becomes an IOException
            // here, before any body is read.
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " for " + url);
            }
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                int n;
                // The loop ends only when read returns -1 at the end of the stream.
                while ((n = in.read(buf)) >= 0) {
                    out.write(buf, 0, n);
                }
                return new String(out.toByteArray(), StandardCharsets.UTF_8);
            }
        } finally {
            // The connection is disconnected after a success, a non-200 status or a read error
            // alike.
            conn.connection.disconnect();
        }
    }

    public static void notifyDownloadSuccess(HttpProgressDownloadCallback cb, File file) {
        cb.onSuccess(file);
    }

    public static void notifyDownloadFailure(HttpProgressDownloadCallback cb, Exception e) {
        cb.onFailure(e);
    }

    public static void notifyResponseFailure(HttpResponseCallback cb, Exception e) {
        cb.onFailure(e);
    }
}
