/*
 * Holds the rule set and notice text that drive overlays on registered views, and builds the
 * encrypted device report sent to the rule server. buildRequestBody collects app, device and
 * signature data into JSON, then AES-encrypts it to Base64. parseLocalRules decodes a local rule
 * bundle and uses signatureAllowed to clear the notice when the signature is allowed. loadRules
 * stores rules in SharedPreferences or restores them from there. refreshOverlays pushes the rules
 * and the notice to each OverlayHolder. Tasks in this package use mainHandler for UI work and
 * workerHandler for parsing and network calls.
 */
package app.jsview.rules;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Process;
import android.util.Base64;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.TextView;

import app.jsview.util.AuthorityTransport;

import com.solvetra.jsview.common_tools.MD5Util;
import com.solvetra.jsview.common_tools.SystemInfo;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// 管理规则及提示层
public final class RuleManager {

    public static boolean intraNetMode = false;
    /**
     * Shared across instances: loadRules reads it from SharedPreferences and buildRequestBody
     * sends it.
     */
    public static int startTimes = 0;
    public final Context context;
    public final Handler mainHandler;
    public final Handler workerHandler;
    public JSONArray rules;
    /**
     * Raw list of OverlayHolder; refreshOverlays casts each element, so any other type fails
     * there.
     */
    public final ArrayList overlays = new ArrayList();
    public String serverUrl = null;
    public boolean ready = false;
    /**
     * null hides every overlay in refreshOverlays; any text shows it in the overlay.
     */
    public String notice = null;
    /**
     * Both this and forceClear must be true for refreshOverlays to empty the overlay list.
     */
    public boolean clearOnRefresh = false;
    public boolean forceClear = false;

    public RuleManager(Context context_new, Handler mainHandler_new, Handler workerHandler_new) {
        // Activity and Service contexts are replaced by their Application, so the manager does not
        // hold the component. Other contexts are kept as given.
        if (context_new instanceof Activity) {
            context_new = ((Activity) context_new).getApplication();
        } else if (context_new instanceof Service) {
            context_new = ((Service) context_new).getApplication();
        }

        this.context = context_new;
        this.mainHandler = mainHandler_new;
        this.workerHandler = workerHandler_new;
    }

    public static String signatureMd5(int idx, Signature sig) {
        // MD5 of the raw signature bytes, logged together with the signature's index.
        String md5 = MD5Util.getMD5String(sig.toByteArray());
        Log.d("Athy", "print apk sig md5(" + idx + ") md5:" + md5);
        return md5;
    }

    public final String buildRequestBody(int core_version, String sdk_version_str) {
        Context context = this.context;
        JSONObject json_obj = new JSONObject();

        String pack_json;
        try {
            String package_name = context.getPackageName();
            json_obj.put("app_version", SystemInfo.getApkVersionCode(context));
            json_obj.put("core_ver", String.valueOf(core_version));
            json_obj.put("package_name", package_name);
            json_obj.put("sdk_ver", sdk_version_str);
            json_obj.put("wifi_mac", SystemInfo.getWifiMac(context));
            json_obj.put("wire_mac", SystemInfo.getWireMac(context));
            String device_info = Build.MANUFACTURER + "__" + Build.MANUFACTURER + "__" + Build.MODEL + "__" + Build.MANUFACTURER;
            json_obj.put("device_info", device_info);
            long rom_total_size = SystemInfo.getTotalMemory(context);
            long disk_total_size = SystemInfo.getTotalSpace();
            String system_info = Build.VERSION.RELEASE + "__" + rom_total_size + "__" + disk_total_size;
            json_obj.put("system_info", system_info);
            json_obj.put("start_times", startTimes);
            PackageManager pm = context.getPackageManager();
            // Only package names are kept; service_installed is "1" when a specific loader package
            // is among them, else "0".
            List pkg_info_list = pm.getInstalledPackages(0);
            ArrayList pkg_name_list = new ArrayList();
            int i;
            if (pkg_info_list != null) {
                for (i = 0; i < pkg_info_list.size(); ++i) {
                    pkg_name_list.add(((PackageInfo) pkg_info_list.get(i)).packageName);
                }
            }

            String service_installed = pkg_name_list.contains("com.solvetra.jsview.loader") ? "1" : "0";
            json_obj.put("service_installed", service_installed);
            JSONArray sig_array = new JSONArray();
            Signature[] signatures = null;

            // A missing package leaves signatures null, which yields an empty signature array
            // rather than an error.
            try {
                PackageInfo pkgInfo = context.getPackageManager().getPackageInfo(package_name, PackageManager.GET_SIGNATURES);
                signatures = pkgInfo.signatures;
            } catch (PackageManager.NameNotFoundException nameNotFound) {
                nameNotFound.printStackTrace();
            }

            if (signatures != null) {
                for (i = 0; i < signatures.length; ++i) {
                    Signature item_sig = signatures[i];
                    sig_array.put(signatureMd5(i, item_sig));
                }
            }

            json_obj.put("signature", sig_array);
            // "1" only when the process runs as the system UID.
            String build_type = Process.myUid() == Process.SYSTEM_UID ? "1" : "0";
            json_obj.put("is_system_app", build_type);
            pack_json = json_obj.toString();
        } catch (JSONException ex) {
            ex.printStackTrace();
            return null;
        }

        String src_data = pack_json;
        String base64_data = null;

        // The JSON is encrypted with AES/ECB/PKCS5Padding and Base64-encoded without line wraps.
        // Any failure is logged and null is returned.
        try {
            SecretKeySpec key_spec = null;
            try {
                String r_key = "YOUR_AES_KEY_16B";
                // If the UTF-8 conversion failed, key_spec would stay null, cipher.init would
                // throw, and the outer catch would handle it.
                byte[] key_bytes = r_key.getBytes("UTF-8");
                key_spec = new SecretKeySpec(key_bytes, "AES");
            } catch (UnsupportedEncodingException ex) {
                Log.e("AESUtils", "createKey error:", ex);
            }

            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key_spec);
            byte[] src_bytes = src_data.getBytes("UTF-8");
            byte[] out_bytes = cipher.doFinal(src_bytes);
            base64_data = Base64.encodeToString(out_bytes, Base64.NO_WRAP);
        } catch (Exception e) {
            Log.e("AESUtils", "encrypt error:", e);
            e.printStackTrace();
        }
        return base64_data;
    }

    /**
     * True when every app signature either matches the built-in MD5 or appears in sigmd5Array,
     * compared case-insensitively. A failing signature is still accepted for a system-UID process.
     * Example: signatures {A, B}, with A in the list and B neither listed nor built-in, give false
     * unless the process is a system app. An empty signature array gives true.
     */
    public final boolean signatureAllowed(JSONArray sigmd5Array) throws JSONException {
        boolean not_allow_flag = false;

        Context context = this.context;
        String pkg_name = context.getPackageName();

        Signature[] signatures = null;
        try {
            PackageInfo pkgInfo = context.getPackageManager().getPackageInfo(pkg_name, PackageManager.GET_SIGNATURES);
            signatures = pkgInfo.signatures;
        } catch (PackageManager.NameNotFoundException nameNotFound) {
            nameNotFound.printStackTrace();
        }

        // Without package info the result is false, even for a system-UID process, because the
        // check at the end is not reached.
        if (signatures == null) {
            return false;
        }

        String apk_md5 = "602F2BAADA7CE09F2D4B23CBCF5B92E6";
        int sigmd5_cnt = sigmd5Array.length();
        String[] sigmd5_list = new String[sigmd5_cnt];

        int sig_idx;
        for (sig_idx = 0; sig_idx < sigmd5Array.length(); ++sig_idx) {
            sigmd5_list[sig_idx] = sigmd5Array.getString(sig_idx);
        }

        for (sig_idx = 0; sig_idx < signatures.length; ++sig_idx) {
            Signature item_sig = signatures[sig_idx];
            String item_md5 = signatureMd5(sig_idx, item_sig);
            if (item_md5.equalsIgnoreCase(apk_md5)) {
                continue;
            }

            boolean found_flag = false;

            int i;
            for (i = 0; i < sigmd5_cnt; ++i) {
                String target_md5 = sigmd5_list[i];
                if (item_md5.equalsIgnoreCase(target_md5)) {
                    found_flag = true;
                    break;
                }
            }
            if (found_flag) {
                continue;
            }

            // The first signature that is neither built-in nor listed ends the scan.
            not_allow_flag = true;
            break;
        }

        if (not_allow_flag && Process.myUid() == Process.SYSTEM_UID) {
            Log.d("Athy", "on local system app");
            return true;
        }
        return !not_allow_flag;
    }

    /**
     * Returns a three-element list: message, rules array and js_extra string, in that order. Any
     * exception is logged, and values read before the failure are kept. If no message was read, it
     * becomes "Only for debug". Example: a bundle that does not decode to valid JSON gives ["Only
     * for debug", null, null]. A bundle missing "packages" keeps its msg and rules, and js_extra
     * is null.
     */
    public final ArrayList parseLocalRules(String localItems) {
        String js_extra = null;

        String state_message = null;
        JSONArray inner_rule_arr = null;

        String decodeJs = AuthorityTransport.decode(localItems);
        try {
            String package_name = context.getPackageName();
            JSONObject local_item = new JSONObject(decodeJs);
            state_message = local_item.getString("msg");
            inner_rule_arr = local_item.getJSONArray("rules");
            JSONArray pkg_arr = local_item.getJSONArray("packages");
            JSONObject target_app = null;
            // target_app is reset on each mismatch, so after the loop it is the first entry for
            // this package, or null.
            for (int i = 0; i < pkg_arr.length(); ++i) {
                target_app = pkg_arr.getJSONObject(i);
                String item_pkg = target_app.getString("package_name");
                if (item_pkg.equals(package_name)) {
                    break;
                }

                target_app = null;
            }

            if (target_app != null) {
                js_extra = target_app.getString("js_extra");
                JSONObject js_extra_data = new JSONObject(js_extra);
                // 签名校验通过时不返回提示信息
                if (js_extra_data.has("sigmd5")
                        && this.signatureAllowed(js_extra_data.getJSONArray("sigmd5"))) {
                    // An allowed signature clears the message, which later means no notice is
                    // shown.
                    state_message = null;
                }
            }
        } catch (Exception err) {
            Log.d("Athy", "error: parseLocalAu ", err);
            if (state_message == null) {
                state_message = "Only for debug";
            }
        }

        ArrayList result = new ArrayList();
        result.add(state_message);
        result.add(inner_rule_arr);
        result.add(js_extra);
        return result;
    }

    /**
     * Always reloads startTimes from preferences. Non-null rules replace the field and are saved
     * asynchronously through apply(). A null argument restores the saved rules instead. A missing
     * or unparsable cache leaves this.rules unchanged.
     */
    public final void loadRules(JSONArray local_rules) {
        String rules_cache = "rules";
        String cache_key_1 = "JsViewRules";
        SharedPreferences sp = this.context.getSharedPreferences(cache_key_1, Context.MODE_PRIVATE);
        String start_cache = "start_times";
        startTimes = sp.getInt(start_cache, 0);

        if (local_rules != null) {
            this.rules = local_rules;
            SharedPreferences.Editor simpleEditor = sp.edit();
            String local_rule_str = local_rules.toString();
            simpleEditor.putString(rules_cache, local_rule_str).apply();
        } else {
            try {
                String has_opt = sp.getString(rules_cache, null);
                if (has_opt != null) {
                    this.rules = new JSONArray(has_opt);
                }
            } catch (JSONException jsonError) {
                Log.e("Athy", "JSON error:", jsonError);
            }

        }
    }

    // 根据规则进行渲染
    public final void refreshOverlays() {
        // Each holder is switched to match the current notice. With no notice, the overlay is
        // hidden and saveAuthorityData receives 1; with a notice, the overlay is shown and
        // receives 0, and its content is rebuilt.
        ArrayList overlays = this.overlays;

        for (Object o : overlays) {
            OverlayHolder overlay_holder = (OverlayHolder) o;
            if (this.notice == null) {
                overlay_holder.setOverlayVisible(false);
                overlay_holder.renderer.saveAuthorityData(1, this.rules);
            } else {
                overlay_holder.setOverlayVisible(true);
                overlay_holder.renderer.saveAuthorityData(0, this.rules);

                ViewGroup overlayLayout = overlay_holder.overlay;
                // Old notice views are removed first so repeated refreshes do not stack text
                // views.
                overlayLayout.removeAllViews();
                if (this.notice != null) {
                    TextView noticeText = new TextView(this.context);
                    noticeText.setText(this.notice);
                    // Gray at alpha 125 of 255, so the text is semi-transparent.
                    noticeText.setTextColor(Color.argb(125, 125, 125, 125));
                    noticeText.setTextSize(30.0F);
                    // 85 is Gravity.BOTTOM (80) | Gravity.RIGHT (5), which places the text in the
                    // bottom-right corner.
                    noticeText.setGravity(85);
                    noticeText.setPadding(50, 50, 50, 50);
                    overlayLayout.addView(noticeText);
                }
            }
        }

        // Clearing happens after the loop, so every holder is updated first. The overlay views
        // stay attached to their JsViews.
        if (this.forceClear && this.clearOnRefresh) {
            Log.d("Athy", "clear views");
            overlays.clear();
        }
    }
}
