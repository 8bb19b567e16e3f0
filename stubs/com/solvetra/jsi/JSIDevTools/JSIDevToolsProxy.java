/*
 * Stand-in for the engine's DevTools bridge (part of the downloaded core): connected only when a
 * run says so; it keeps the cached data and the network events the project reports.
 */
package com.solvetra.jsi.JSIDevTools;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class JSIDevToolsProxy {
    public static boolean connected;
    public static final Map<String, byte[]> cache = new LinkedHashMap<>();
    public static final Map<String, String> links = new LinkedHashMap<>();
    public static final List<String> events = new ArrayList<>();

    public static boolean HasConnected() {
        return connected;
    }

    public static int SaveDataToCache(String name, byte[] data) {
        cache.put(name, data);
        return data.length;
    }

    public static int SymLinkDataToCache(String name, String path) {
        links.put(name, path);
        return 0;
    }

    public static final class Network {
        public final long handle;
        public final boolean disablePage;

        private Network(long handle, boolean disablePage) {
            this.handle = handle;
            this.disablePage = disablePage;
        }

        public static Object Create(long handle, boolean disablePage) {
            return new Network(handle, disablePage);
        }

        public void dataReceived(int length) {
            events.add("dataReceived " + length);
        }

        public void loadingFailed(String id, String url, boolean canceled) {
            events.add("loadingFailed " + id + " " + url + " " + canceled);
        }

        public void loadingFinished(double time) {
            events.add("loadingFinished " + time);
        }

        public void requestWillBeSent(String id, String url, JSONObject request) {
            events.add("requestWillBeSent " + id + " " + url + " " + request);
        }

        public void responseReceived(String id, int status, String mime, JSONObject headers, String type) {
            events.add("responseReceived " + id + " " + status + " " + mime + " " + type);
        }

        public String jsvGetType(String key, String def) {
            return key.endsWith(".js") ? "Script" : def;
        }

        public String jsvHttpDataName(boolean request) {
            return request ? "request" : "response";
        }
    }
}
