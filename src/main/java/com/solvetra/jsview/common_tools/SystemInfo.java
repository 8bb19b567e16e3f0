package com.solvetra.jsview.common_tools;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Environment;
import android.os.Process;
import android.util.Log;

import com.pelravo.js_view_app.util.MacAddressUtils;

import org.json.JSONObject;

import java.util.UUID;

import app.jsview.internal.JsViewHelpers;

/** Device and package facts reported by the licence check, the BI log and the core loader. */
public final class SystemInfo {
    private static final String TAG = "SystemInfo";

    private SystemInfo() {
    }

    /** The ABI this process runs with: the first 64-bit or 32-bit one; null if unknown. */
    public static String getCurrentRuntimeABI() {
        String[] abis = Process.is64Bit() ? Build.SUPPORTED_64_BIT_ABIS : Build.SUPPORTED_32_BIT_ABIS;
        return (abis != null && abis.length > 0) ? abis[0] : null;
    }

    /** "AA:BB:..." of wlan0, "" when absent. */
    public static String getWifiMac(Context context) {
        return MacAddressUtils.ifaceMac("wlan0");
    }

    /** "AA:BB:..." of eth0, "" when absent. */
    public static String getWireMac(Context context) {
        return MacAddressUtils.ifaceMac("eth0");
    }

    public static int getApkVersionCode(Context context) {
        return JsViewHelpers.getApkVersionInfo(context).version;
    }

    public static long getTotalMemory(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        if (am != null) {
            am.getMemoryInfo(info);
        }
        return info.totalMem;
    }

    /** Size of the data partition in bytes. */
    public static long getTotalSpace() {
        return Environment.getDataDirectory().getTotalSpace();
    }

    public static String getDeviceType() {
        return Build.MODEL;
    }

    /** A random id made on first use and kept in the app's preferences. */
    public static synchronized String getNewUUID(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("JsViewSystemInfo", Context.MODE_PRIVATE);
        String uuid = prefs.getString("uuid", null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            prefs.edit().putString("uuid", uuid).apply();
        }
        return uuid;
    }

    /** JSON of package name, versionName and versionCode. */
    public static String packInfoJson(Context context) {
        JSONObject json = new JSONObject();
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            json.put("packageName", info.packageName);
            json.put("versionName", info.versionName);
            json.put("versionCode", info.versionCode);
        } catch (Exception e) {
            Log.e(TAG, "packInfoJson failed", e);
        }
        return json.toString();
    }
}
