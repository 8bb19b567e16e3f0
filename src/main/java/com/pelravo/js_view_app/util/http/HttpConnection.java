/*
 * Wraps an HttpURLConnection and forwards timeout, status and body calls to it. The connection
 * field stays public so callers such as getText can disconnect it.
 */
package com.pelravo.js_view_app.util.http;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

/** A GET connection of JSViewHttpRequester. */
public final class HttpConnection {
    public final HttpURLConnection connection;

    public HttpConnection(HttpURLConnection connection) {
        this.connection = connection;
    }

    public void setReadTimeout(int ms) {
        connection.setReadTimeout(ms);
    }

    public int getResponseCode() throws IOException {
        return connection.getResponseCode();
    }

    public InputStream getInputStream() throws IOException {
        return connection.getInputStream();
    }
}
