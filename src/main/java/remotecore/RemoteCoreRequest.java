package remotecore;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import app.jsview.internal.JsViewHelpers;

import com.solvetra.jsview.RequestAckListener;
import com.solvetra.jsview.loader.coreupdater.CoreUpdater;
import com.solvetra.utils.NetConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Service side of "RequestRemoteJsvCoreV4": finds or downloads the core and describes it to the
 * client (JsViewCoreSyncer.syncCoreFromBundle reads the keys).
 */
public final class RemoteCoreRequest {
    private static final String TAG = "JsViewCoreUpdater";

    private RemoteCoreRequest() {
    }

    /**
     * Returns the core-info Bundle, or null when no core was found (the ack is then -1).
     * updateUrl may be null (the updater then uses its default server).
     */
    public static Bundle requestRemoteCore(Context ctx, String version, String clientPackage,
            String updateUrl, String headersJson, RequestAckListener l) {
        NetConfig nc = parseNetConfig(headersJson);
        CoreUpdater updater = CoreUpdater.getInstance();
        // Before askRemoteCore, so a new parser copies the ABI.
        updater.updateCpuAbi(nc.cpuAbi);
        CoreUpdater.Config cfg = new CoreUpdater.Config();
        int ret = updater.askRemoteCore(ctx, updateUrl, nc, version, cfg, l);
        if (ret < 0) {
            Log.e(TAG, "requestRemoteCore failed version=" + version + " ret=" + ret);
            return null;
        }

        boolean share = !ctx.getPackageName().equals(clientPackage);
        Bundle info = new Bundle();
        info.putString("0", version);
        info.putBoolean("1", share);
        info.putString("2", cfg.dexDir);
        // Optimized-dex folder beside the dex folder
        String odexDir = new File(cfg.dexDir).getParent() + "/odex/";
        JsViewHelpers.chmod(755, odexDir);
        info.putString("4", odexDir);
        info.putString("6", cfg.forgeLibDir);
        info.putInt("8", v8Revision(cfg.v8Ver));
        if (share) {
            // Another package reads the v8 files through JsViewLoaderProvider.
            info.putString("9", "content://" + ctx.getPackageName() + ".shareJsvFile" + cfg.v8LibDir);
            ArrayList<Bundle> names = new ArrayList<>();
            File[] files = new File(cfg.v8LibDir).listFiles();
            if (files != null) {
                for (File f : files) {
                    Bundle name = new Bundle();
                    name.putString("name", f.getName());
                    names.add(name);
                }
            }
            info.putParcelableArrayList("10", names);
        } else {
            info.putString("9", cfg.v8LibDir);
        }
        return info;
    }

    // The int revision of a v8 version name such as "v8-77"; -1 if it has none.
    static int v8Revision(String v8Ver) {
        if (v8Ver != null) {
            Matcher m = Pattern.compile("v8-(\\d+)").matcher(v8Ver);
            if (m.find()) {
                return Integer.parseInt(m.group(1));
            }
        }
        Log.e(TAG, "bad v8 version " + v8Ver);
        return -1;
    }

    // Builds the download settings from the client's headers JSON (null = none).
    static NetConfig parseNetConfig(String headersJson) {
        NetConfig nc = new NetConfig();
        if (headersJson == null || headersJson.isEmpty()) {
            return nc;
        }
        try {
            JSONObject headers = new JSONObject(headersJson);
            nc.cookie = headers.optString("cookie", null);
            nc.coreUpdateSuffix = headers.optString("coreUpdateSuffix", null);
            nc.cpuAbi = headers.optString("cpuAbi", null);
            JSONObject hostDns = headers.optJSONObject("hostDns");
            if (hostDns != null) {
                Iterator<String> hosts = hostDns.keys();
                while (hosts.hasNext()) {
                    String host = hosts.next();
                    JSONObject ent = hostDns.getJSONObject(host);
                    NetConfig.DnsMapList d = new NetConfig.DnsMapList(host, ent.getInt("type"));
                    JSONArray ips = ent.optJSONArray("ips");
                    if (ips != null) {
                        for (int i = 0; i < ips.length(); i++) {
                            d.addIp(ips.getString(i));
                        }
                    }
                    nc.hostDns.put(host, d);
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "bad headers json " + headersJson, e);
        }
        return nc;
    }
}
