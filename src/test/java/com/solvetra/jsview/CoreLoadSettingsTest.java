/*
 * Checks that global settings made before a request reach the right places. The config fetch must
 * use the custom suffix, the cookie set for the update URL, and a Host header for a domain mapped
 * to loopback. Debug flags are logged as JSON. Heap sizes, disk cache settings and trace headers
 * land in JsViewCore.globalConfig. A later pre-download runs after cookies are disabled and debug
 * flags cleared. It caches a second revision with state 1 without loading it, sends no cookie and
 * logs nothing more.
 */
package com.solvetra.jsview;

import static org.junit.Assert.*;

import android.os.Bundle;
import android.webkit.CookieManager;

import app.jsview.rules.JsViewRuntime;

import com.solvetra.jsview.core.JsViewCore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class CoreLoadSettingsTest extends CoreLoadRig {

    @Test
    public void settingsReachRequestDownloadAndCoreConfigThenPreDownload() throws Exception {
        // send Host as Android does
        System.setProperty("sun.net.http.allowRestrictedHeaders", "true");
        // A .invalid name never resolves through real DNS, so reaching the server proves the
        // custom DNS mapping was used.
        String host = "jsview-core.invalid", url = "http://" + host + ":" + server.port() + "/core";
        serve("1300");
        serve("1301");
        // The server and the runtime must use the same suffix, or the config fetch asks for a path
        // the server does not serve.
        server.configSuffix = ".json";
        JsViewRuntime.INSTANCE.coreUpdateSuffix = ".json"; // the field has no setter
        JsView.changeCoreUpdateUrl(url, "http://127.0.0.1:1/release");
        JsView.setCoreDownloadHostDns(app, host, JsView.HOST_DNS_TYPE_PROXY_DOMAIN, new String[]{"127.0.0.1"});
        CookieManager.getInstance().setCookie(url, "sid=42");
        JsView.appendNetTraceHeader("X-Trace", "t1");
        JsView.addDebugFlag("logLevel", "3");
        JsView.setV8InitialHeapSize(16);
        JsView.setV8MaxHeapSize(64);
        JsView.configDiskCacheMaxSize(1L << 20);
        JsView.configDiskCacheDir(1);

        assertEquals("[ready 1300 3 0]", request("1300").events.toString());

        // The first request is the config fetch, carrying the cookie and the mapped Host.
        assertEquals("GET /core/1300_release_build.json Cookie=sid=42 Host=" + host, server.requests.get(0));
        assertTrue(ShadowLog.getLogsForTag("JsViewCoreManager2").get(0).msg.endsWith("{\"logLevel\":\"3\"}"));
        Bundle c = JsViewCore.globalConfig;
        assertEquals("16 64 1048576 1 t1", c.getInt("V8InitialHeapSize") + " " + c.getInt("V8MaxHeapSize") + " "
                + c.getLong("LruCacheSize") + " " + c.getLong("LruCacheDirType") + " "
                + c.getBundle("NetTraceHeaders").getString("X-Trace"));

        // job 2 too: a pre-download caches the core and loads nothing
        JsView.disableCookies();
        JsView.clearDebugFlags();
        Rec pre = new Rec();
        JsView.preDownloadSdk(app, "1301", pre);
        until(() -> !pre.events.isEmpty());
        assertEquals("[ready 1301 1 0]", pre.events.toString());
        assertTrue(pre.progress > 0 && JsView.isVersionDownloaded(app, "1301") && !JsView.isVersionLoaded(app, "1301"));
        // Requests 0 to 2 belong to the first revision, so index 3 is the second revision's config
        // fetch.
        assertEquals("GET /core/1301_release_build.json Cookie=null Host=" + host, server.requests.get(3));
        // Still one log line: with the debug flags cleared, the pre-download logs none.
        assertEquals(1, ShadowLog.getLogsForTag("JsViewCoreManager2").size());
        // The default of true means this passes only if AllowCookie was written as false.
        assertFalse(c.getBoolean("AllowCookie", true));
    }
}
