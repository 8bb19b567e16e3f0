/*
 * Downloads a URL into a caller-supplied stream over HttpURLConnection, retrying across
 * alternative host addresses taken from a NetConfig. syncGet asks NetConfig.prepareAltUrlInfo for
 * a DnsPair. On each attempt openConnection picks the address for that try index, get streams the
 * body while reporting progress, and recordError snapshots failure details into errorInfo. The
 * retry list can grow mid-loop: an unknown-host result makes NetConfig append repair addresses to
 * the same DnsPair, so later indexes reach them. The outcome of the last attempt is kept in
 * lastResultCode.
 */
package com.solvetra.utils;

import android.os.Build;
import android.os.NetworkOnMainThreadException;
import android.util.Log;

import app.jsview.core.AltHostnameVerifier;
import app.jsview.core.CompatSSLSocketFactory;
import app.jsview.core.HostAltConfig;
import app.jsview.core.LenientTrustManager;
import app.jsview.core.StreamWrapper;

import com.solvetra.jsview.loader.coreupdater.CallbackHolder;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.json.JSONArray;
import org.json.JSONObject;

import util.StringUtils;

public final class HttpClient {

    public String url = null;
    public JSONObject errorInfo;
    public NetConfig netConfig = null;
    /**
     * Result of the last attempt: 0 success, -1 network call on the main thread, -2 unexpected
     * error or no attempt made yet, -5 I/O or body read failure, -6 bad HTTP status or open
     * failure, -7 unknown host.
     */
    public int lastResultCode = -2;

    public HttpClient(String url, NetConfig netConfig) {
        this.url = url.replace("//", "/");
        this.url = this.url.replace(":/", "://");
        this.errorInfo = new JSONObject();
        this.netConfig = netConfig;
    }

    // Tries the original host and then each alternative address until one download succeeds
    public final int syncGet(StreamWrapper streamWrapper, CallbackHolder callbackHolder) {
        HttpURLConnection conn = null;
        boolean result = false;
        Log.i("HttpClient", "HttpClient.syncGet() start url=" + url);

        // The DnsPair holds the ordered address list that tryTimes indexes into; an unmapped host
        // yields a single null entry, meaning the URL's own host.
        NetConfig.DnsPair dnsPair = NetConfig.prepareAltUrlInfo(url, netConfig);

        // The loop ends on success, or when openConnection returns null because the try index has
        // passed the last alternative; a failed attempt of any kind moves on to the next index.
        for (int tryTimes = 0; !result; tryTimes++) {
            try {
                conn = openConnection(url, dnsPair, tryTimes);
                // When no connection is opened on the first try, lastResultCode keeps its previous
                // value.
                if (conn == null)
                    break;

                // The output stream is opened for each attempt and closed in the finally block,
                // which also runs when the loop breaks.
                lastResultCode = get(conn, streamWrapper.openStream(), callbackHolder);

                if (lastResultCode == 0) {
                    result = true;
                }
                else if (lastResultCode == -7) {
                    // Appends the configured repair addresses to dnsPair.altIps, extending the
                    // loop by that many tries; this has an effect only for repair-type mappings.
                    NetConfig.addDnsRepairList(dnsPair);
                }

            } catch (IOException e) {
                recordError(conn, e);
                // The -5 and -2 codes mark exceptions escaping openConnection, openStream or get;
                // the loop still continues with the next address.
                lastResultCode = -5;

            } catch (Exception e) {
                recordError(conn, e);
                lastResultCode = -2;

            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
                streamWrapper.closeStream();
            }

            if (result)
                break;
        }
        Log.i("HttpClient", "HttpClient.syncGet() end url=" + url);

        return lastResultCode;
    }

    /**
     * Sets timeouts, checks the status, then copies the body to os in 64 KiB chunks. Returns 0 on
     * success, -1, -6 or -7 when the request could not start, and -5 when reading the body fails;
     * os is not closed here.
     */
    public final int get(HttpURLConnection conn, OutputStream os, CallbackHolder callbackHolder) throws IOException {
        InputStream ins;
        BufferedInputStream bis = null;
        boolean isSuccess = true;
        try {
            // Timeouts have to be set before getResponseCode, which performs the connect.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(15000);

            int respCode = conn.getResponseCode();
            Log.i("HttpClient", "HttpClient.get(): statuscode=" + respCode);
            // Only 200 and 304 count as success; any other status records the headers and fails
            // with -6 without reading the body.
            if (respCode != HttpURLConnection.HTTP_OK && respCode != HttpURLConnection.HTTP_NOT_MODIFIED) {
                recordError(conn, null);
                Log.e("HttpClient", "HttpClient.get() failed, url=" + conn.getURL() + " status code=" + respCode);
                return -6;
            }
            ins = conn.getInputStream();

        } catch (NetworkOnMainThreadException e) {
            recordError(conn, e);
            e.printStackTrace();
            return -1;
        } catch (UnknownHostException e) {
            e.printStackTrace();
            return -7;
        } catch (Exception e) {
            recordError(conn, e);
            e.printStackTrace();
            return -6;
        }

        try {
            bis = new BufferedInputStream(ins);
            // getContentLength is -1 when the server sends no length; progress then stays negative
            // and no callback fires.
            long totalLen = conn.getContentLength();
            byte[] b = new byte[64 * 1024];
            long loadedLen = 0;
            long preProgress = 0;
            long progress;
            int readLen;
            while ((readLen = bis.read(b, 0, b.length)) >= 0) {
                os.write(b, 0, readLen);
                loadedLen += readLen;
                // progress is counted in steps of 5 percent
                progress = 100L * loadedLen / totalLen / 5;
                // A callback fires when the 5 percent bucket rises or the last byte arrives, e.g.
                // totalLen 1000 and loadedLen 130 give 100*130/1000/5 = 2, reported once when
                // bucket 2 is first reached.
                if (progress > preProgress || loadedLen == totalLen) {
                    if (callbackHolder != null) {
                        // The second argument is 2 for the downJSC event and 3 for any other
                        // event.
                        int step = callbackHolder.event.equals("downJSC") ? 2 : 3;
                        callbackHolder.callback.onProgress(
                                5,
                                step,
                                totalLen,
                                loadedLen,
                                callbackHolder.event);
                    }
                    preProgress = progress;
                }
            }
        } catch (Exception e) {
            recordError(conn, e);
            e.printStackTrace();
            isSuccess = false;
        } finally {
            if (bis != null) {
                bis.close();
            }
        }
        return isSuccess ? 0 : -5;
    }

    /**
     * Replaces errorInfo with the exception's stack trace (empty when e is null), the request URL,
     * response headers as "name=[values]" strings and the status code. The lock is on the class,
     * so calls are serialized across all instances. If reading the connection throws, errorInfo
     * keeps only the fields put so far.
     */
    public final void recordError(HttpURLConnection conn, Exception e) {
        synchronized (HttpClient.class) {
            errorInfo = new JSONObject();
            try {
                StringWriter writer = new StringWriter();
                if (e != null) {
                    e.printStackTrace(new PrintWriter(writer));
                }
                errorInfo.put("exception", writer.toString());
                errorInfo.put("url", conn != null ? conn.getURL().toString() : "none");
                JSONArray headerArray = new JSONArray();
                if (conn != null) {
                    for (Map.Entry<String, List<String>> header : conn.getHeaderFields().entrySet()) {
                        headerArray.put(header.getKey() + "=" + Arrays.toString(header.getValue().toArray()));
                    }
                }
                errorInfo.put("headers", headerArray);
                errorInfo.put("response", conn != null ? conn.getResponseCode() : "none");
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }


    /**
     * Returns the connection for attempt tryTimes, or null when no address is left. With a
     * non-empty address list NetConfig.altUrlForDns chooses the URL; otherwise only try 0 is
     * allowed, using originUrl unchanged. The connection is not yet connected, so get can still
     * set timeouts.
     */
    public final HttpURLConnection openConnection(String originUrl, NetConfig.DnsPair dnsPair, int tryTimes) throws IOException {

        HostAltConfig hostAlt;
        if ((dnsPair.originHost != null && dnsPair.altIps.size() != 0)) {
            hostAlt = NetConfig.altUrlForDns(originUrl, dnsPair, tryTimes);
            if (hostAlt == null) {
                return null;
            }
        } else {
            if (tryTimes != 0)
                return null;

            hostAlt = new HostAltConfig();
            hostAlt.url = originUrl;
        }

        URL trueUrl = new URL(hostAlt.url);
        HttpURLConnection conn = (HttpURLConnection)trueUrl.openConnection();

        // enabled is true only when an alternative IP replaced the host in the URL, so the Host
        // header is set back to the original name.
        if (hostAlt.enabled) {
            StringUtils.appendAndLog(new StringBuilder("dnsAlt set host="), hostAlt.originalHost, "HttpClient");
            conn.setRequestProperty("Host", hostAlt.originalHost);
            // The scheme is read from originUrl, and the cast relies on the substituted URL
            // keeping the same https scheme.
            if (originUrl.indexOf("https://") == 0) {
                Log.d("HttpClient", "dnsAlt makeHttpsHost url=" + trueUrl);
                HttpsURLConnection httpsConn = (HttpsURLConnection) conn;
                String hostName = hostAlt.originalHost;
                CompatSSLSocketFactory.compatSdkLimit = 99;
                try {
                    // the connection goes to an alternative address, so the certificate is checked against the original host
                    if (hostName != null) {
                        httpsConn.setHostnameVerifier(new AltHostnameVerifier(hostName));
                    }
                    // The custom socket factory is installed only when the device SDK level is
                    // below the limit assigned just above.
                    if (Build.VERSION.SDK_INT < CompatSSLSocketFactory.compatSdkLimit) {
                        httpsConn.setSSLSocketFactory(new CompatSSLSocketFactory(new LenientTrustManager(), hostName));
                    }
                } catch (Exception e) {
                    Log.e("HttpsHelper", "AttachHttpsDealer failed,", e);
                }
            }
        } else {
            if (originUrl.indexOf("https://") == 0) {
                HttpsURLConnection httpsConn = (HttpsURLConnection) conn;
                CompatSSLSocketFactory.compatSdkLimit = 99;
                try {
                    if (Build.VERSION.SDK_INT < CompatSSLSocketFactory.compatSdkLimit) {
                        httpsConn.setSSLSocketFactory(new CompatSSLSocketFactory(new LenientTrustManager(), null));
                    }
                } catch (Exception e) {
                    Log.e("HttpsHelper", "AttachHttpsDealer failed,", e);
                }
            }
            Log.d("HttpClient", "not dnsAlt");
        }

        // A non-empty cookie from netConfig is sent on every attempt, whichever address is used.
        if (netConfig != null && netConfig.cookie != null && !netConfig.cookie.isEmpty()) {
            Log.d("HttpClient", "apply cookie");
            conn.setRequestProperty("Cookie", netConfig.cookie);
        }

        Log.d("HttpClient", "openConnection finished");
        return conn;
    }

    /**
     * Returns the first X509TrustManager yielded by the platform's default TrustManagerFactory
     * initialised with a null KeyStore, i.e. the system trust store. Throws KeyStoreException if
     * none is found.
     */
    public static X509TrustManager defaultTrustManager() throws GeneralSecurityException {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init((KeyStore) null);
        for (TrustManager tm : factory.getTrustManagers()) {
            if (tm instanceof X509TrustManager) {
                return (X509TrustManager) tm;
            }
        }
        throw new KeyStoreException("no default X509TrustManager");
    }

}
