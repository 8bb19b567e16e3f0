/*
 * Sends core-run events as JSON POSTs to URLs registered by index, from one shared instance.
 * setApi must register index 0 before jsviewRun has anywhere to send. The device fields come from
 * DataCollectorBase.init, and each send blocks on the network.
 */
package com.solvetra.data_collector_http;

import android.util.Log;

import com.solvetra.data_collector_common.DataCollectorBase;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

/** Sends the BI reports over HTTP to the addresses set with setApi. */
public class DataCollector extends DataCollectorBase {
    /**
     * Created lazily by the synchronized getInstance, so all callers share one instance and one
     * address map.
     */
    private static DataCollector instance;
    private final HashMap<Integer, String> apis = new HashMap<>();

    public static synchronized DataCollector getInstance() {
        if (instance == null) {
            instance = new DataCollector();
        }
        return instance;
    }

    public synchronized void setApi(int index, String url) {
        apis.put(index, url);
    }

    /** One report of a core run, sent now to address 0; throws when the send fails. */
    public void jsviewRun(String packageName, int versionCode, String extra, String coreVersion, String revision,
                          String packInfo) throws IOException {
        String url;
        // Only the lookup holds the lock. The network work below runs without it, so a slow send
        // does not block setApi.
        synchronized (this) {
            url = apis.get(0);
        }
        // Without an address the report is dropped with a warning and no exception.
        if (url == null) {
            Log.w("DataCollector", "no report address");
            return;
        }
        JSONObject report = new JSONObject();
        try {
            // org.json's put with a null value removes the key, so null device fields are left
            // out. extra is always present, as JSON null when missing.
            report.put("event", "jsviewRun").put("app_tag", appTag).put("wifi_mac", wifiMac)
                    .put("wire_mac", wireMac).put("device_type", deviceType).put("uuid", uuid)
                    .put("package_name", packageName).put("version_code", versionCode)
                    .put("extra", extra == null ? JSONObject.NULL : extra).put("core_version", coreVersion)
                    .put("revision", revision).put("pack_info", packInfo);
        } catch (JSONException e) {
            // Wrapped so that callers handle IOException only.
            throw new IOException(e);
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(report.toString().getBytes(StandardCharsets.UTF_8));
            }
            int code = conn.getResponseCode();
            // Any non-2xx status, such as 302 or 500, fails the send. The -1 returned for an
            // unreadable response fails it too, since -1 / 100 is 0.
            if (code / 100 != 2) {
                throw new IOException("BI report refused: " + code);
            }
        } finally {
            conn.disconnect();
        }
    }
}
