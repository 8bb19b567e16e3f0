/*
 * Finds a device MAC address by trying sources in a fixed order and caching the first acceptable
 * one in a static field. Both getMac overloads first try hardware sources: eth0, then wlan0
 * (NetworkInterface, then sysfs), then any non-loopback interface, then any sysfs net entry. Only
 * when all of those give "" do they use a Context for Bluetooth, Wi-Fi and vendor system
 * properties. Filtered paths pass values through normalize or valid, so the all-zero and
 * 02:00:00:00:00:00 addresses are rejected and "" means nothing qualified. probeAll runs every
 * source without filtering, reruns getMac on a cleared cache, then restores the earlier cached
 * value.
 */
package com.pelravo.js_view_app.util;

import android.annotation.SuppressLint;
import android.app.UiModeManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import util.StringUtils;
import io.sentry.instrumentation.file.SentryFileReader;

import java.io.BufferedReader;
import java.io.File;
import java.net.NetworkInterface;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * 获取安卓设备的MAC地址
 */
public final class MacAddressUtils {

    private static final String ETH = "eth0";
    private static final String WLAN = "wlan0";
    /**
     * Cached accepted MAC, written only under the class lock and only with a non-empty value, so a
     * failed lookup is retried on the next call.
     */
    private static volatile String sMac;
    /**
     * Application context shared by the lookups; set by appContext via reflection or by
     * getMac(Context), and never replaced once non-null by this class.
     */
    private static volatile Context sApp;
    /**
     * 拿 ApplicationContext：进程内唯一 Application。
     */
    @SuppressWarnings("ConstantConditions")
    private static Context appContext() {
        // Lock-free fast path; the field is volatile, so the recheck under the lock below is a
        // valid double-checked init.
        if (sApp != null) {
            return sApp;
        }
        synchronized (MacAddressUtils.class) {
            if (sApp != null) {
                return sApp;
            }
            try {
                // Calls the static ActivityThread.currentApplication by reflection (null
                // receiver); any failure is swallowed and sApp stays null, which is then returned.
                Class<?> at = Class.forName("android.app.ActivityThread");
                Object app = at.getMethod("currentApplication").invoke(null);
                if (app instanceof Context) {
                    Context a = ((Context) app).getApplicationContext();
                    // Falls back to the Application object itself if getApplicationContext returns
                    // null.
                    sApp = (a != null) ? a : (Context) app;
                }
            } catch (Throwable ignore) {
            }
            return sApp;
        }
    }

    /** BluetoothAdapter.getAddress() 原文。 */
    @SuppressLint({"HardwareIds", "MissingPermission"})
    private static String bluetoothAdapterRaw(Context ctx) {
        // Returns parenthesised markers or an "err:" prefix instead of "", so the probe map shows
        // which step failed.
        if (ctx == null) {
            return "(no ctx)";
        }
        try {
            BluetoothManager bm = (BluetoothManager) ctx.getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothAdapter a = (bm != null) ? bm.getAdapter() : null;
            if (a == null) {
                return "(no adapter)";
            }
            // formatRaw rather than normalize, so placeholder addresses stay visible in
            // diagnostics instead of becoming "".
            return formatRaw(a.getAddress());
        } catch (Throwable t) {
            return "err:" + t.getClass().getSimpleName();
        }
    }

    /** 蓝牙 MAC：sysfs → BluetoothAdapter。 */
    @SuppressLint({"HardwareIds", "deprecation"})
    private static String bluetoothMac(Context ctx) {
        // readFile already normalizes, so a placeholder in sysfs yields "" and falls through to
        // the adapter.
        String s = readFile("/sys/class/bluetooth/hci0/address");
        if (!TextUtils.isEmpty(s)) {
            return s;
        }
        try {
            // A null ctx throws here and is caught below, giving "".
            BluetoothManager bm = (BluetoothManager) ctx.getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothAdapter a = (bm != null) ? bm.getAdapter() : null;
            return (a == null) ? "" : normalize(a.getAddress());
        } catch (Throwable ignore) {
        }
        return "";
    }

    /** 清缓存，强制下次 getMac() 重新走全套渠道。 */
    public static void clearCache() {
        synchronized (MacAddressUtils.class) {
            sMac = null;
        }
    }

    /** 字节数组 → "AA:BB:...:FF"。 */
    private static String format(byte[] raw) {
        // Capacity 17 fits six bytes as 12 hex digits plus 5 colons. The & 0xFF turns byte -1 into
        // 255, so {0x0A, -1} gives "0A:FF" rather than a sign-extended value.
        StringBuilder sb = new StringBuilder(17);
        for (int i = 0; i < raw.length; i++) {
            if (i > 0) {
                sb.append(':');
            }
            sb.append(String.format(Locale.US, "%02X", raw[i] & 0xFF));
        }
        return sb.toString();
    }

    /** "aa-bb cc..." 等 → "AA:BB:..."（长度不为 12 位十六进制返回修正后原文）。 */
    private static String formatRaw(String s) {
        if (TextUtils.isEmpty(s)) {
            return "";
        }
        // Example: " aa-bb-cc-dd-ee-ff " becomes "AA:BB:CC:DD:EE:FF", which contains ':' and is
        // returned as is by the next check.
        String m = s.trim().toUpperCase(Locale.US).replace('-', ':').replace(" ", "");
        // Only 12 bare hex digits get colons inserted; any other shape comes back cleaned but
        // unvalidated, e.g. "a1b2c3d4e5f6" becomes "A1:B2:C3:D4:E5:F6", while "xyz" becomes "XYZ".
        if (m.length() != 12 || m.indexOf(':') >= 0 || !m.matches("[0-9A-F]{12}")) {
            return m;
        }
        StringBuilder sb = new StringBuilder(17);
        for (int i = 0; i < 12; i += 2) {
            if (i > 0) {
                sb.append(':');
            }
            // Copies the two characters m[i..i+2) as one octet.
            sb.append(m, i, i + 2);
        }
        return sb.toString();
    }

    /**
     * Returns the first interface with this name (case-insensitive) whose six-byte address passes
     * valid. A match with a bad address is skipped and the search continues; any throwable yields
     * "".
     */
    private static String fromNif(String name) {
        try {
            for (NetworkInterface n : java.util.Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!name.equalsIgnoreCase(n.getName())) {
                    continue;
                }
                byte[] raw = n.getHardwareAddress();
                if (raw == null || raw.length != 6) {
                    continue;
                }
                String mac = format(raw);
                if (valid(mac)) {
                    return mac;
                }
            }
        } catch (Throwable ignore) {
        }
        return "";
    }

    /**
     * Diagnostic twin of fromNif: reports the first interface with this name unfiltered, as "(null
     * hw)", "len=N" or the formatted bytes, and "" when no interface has that name.
     */
    private static String fromNifRaw(String name) {
        try {
            for (NetworkInterface n : java.util.Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!name.equalsIgnoreCase(n.getName())) {
                    continue;
                }
                byte[] raw = n.getHardwareAddress();
                if (raw == null) {
                    return "(null hw)";
                }
                if (raw.length != 6) {
                    return "len=" + raw.length;
                }
                return format(raw);
            }
        } catch (Throwable t) {
            return "err:" + t.getClass().getSimpleName();
        }
        return "";
    }

    private static String fromWifiInfo(WifiManager wm) {
        try {
            @SuppressLint({"MissingPermission", "HardwareIds"})
            WifiInfo info = wm.getConnectionInfo();
            // normalize maps placeholder answers such as 02:00:00:00:00:00 to "", so callers move
            // on to the next source.
            return (info == null) ? "" : normalize(info.getMacAddress());
        } catch (Throwable ignore) {
            return "";
        }
    }

    // --- 真实 MAC API ---------------------------------------------------------

    /** 取真实 MAC；缓存成功结果；拿不到返 ""。空表示无合规 MAC，不是错。 */
    public static String getMac() {
        // Volatile read without locking for the common cached case.
        String cached = sMac;
        if (!TextUtils.isEmpty(cached)) {
            return cached;
        }
        synchronized (MacAddressUtils.class) {
            // Recheck under the lock so concurrent first callers run the lookup only once.
            if (!TextUtils.isEmpty(sMac)) {
                return sMac;
            }
            // Context-based sources are tried only when every hardware source returned "".
            String m = hardwareMac();
            if (TextUtils.isEmpty(m)) {
                Context ctx = appContext();
                if (ctx != null) {
                    m = withContext(ctx);
                }
            }
            if (m == null) {
                m = "";
            }
            // An empty result is not cached, so a later call can succeed once a source becomes
            // available.
            if (!TextUtils.isEmpty(m)) {
                sMac = m;
            }
            return m;
        }
    }

    /**
     * First non-empty result wins, in the order eth0, wlan0, any interface, any sysfs entry.
     */
    private static String hardwareMac() {
        String s = ifaceMac(ETH);
        if (!TextUtils.isEmpty(s)) {
            return s;
        }
        s = ifaceMac(WLAN);
        if (!TextUtils.isEmpty(s)) {
            return s;
        }
        s = scanNifs();
        if (!TextUtils.isEmpty(s)) {
            return s;
        }
        return scanSysfs();
    }

    /** 某网卡的 MAC：NetworkInterface.getHardwareAddress → /sys/class/net/&lt;iface&gt;/address。 */
    public static String ifaceMac(String iface) {
        String mac = fromNif(iface);
        if (!TextUtils.isEmpty(mac)) {
            return mac;
        }
        // Reads a path such as /sys/class/net/eth0/address; readFile normalizes, so invalid or
        // placeholder content yields "".
        return readFile(StringUtils.concat("/sys/class/net/", iface, "/address"));
    }

    /** 外部传入的字符串是否为合法 MAC？内部自动归一化。 */
    public static boolean isAccepted(String mac) {
        // Example: "aa-bb-cc-dd-ee-ff" is accepted, while "00-00-00-00-00-00" or "12345" is not.
        return valid(formatRaw(mac));
    }

    /** 用外部源传入的字符串判伪地址？内部自动归一化。 */
    public static boolean isFake(String mac) {
        // True for null, empty, malformed input and both placeholders, e.g. "02-00-00-00-00-00"
        // normalizes to "" and counts as fake.
        return TextUtils.isEmpty(normalize(mac));
    }

    private static boolean isTv(Context ctx) {
        try {
            UiModeManager um = (UiModeManager) ctx.getSystemService(Context.UI_MODE_SERVICE);
            // Television UI mode is checked first. The leanback feature is a second signal, and
            // either one makes the device count as a TV.
            if (um != null && um.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
                return true;
            }
        } catch (Throwable ignore) {
        }
        try {
            return ctx.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK);
        } catch (Throwable ignore) {
        }
        return false;
    }

    /**
     * 归一化为大写冒号 MAC 且合规；不合规返 ""。"-" 分隔或无分隔的 12 位十六进制
     * → XX:XX。合规判定：17 字且不为常见假值 00:00:00:00:00:00 / 02:00:00:00:00:00。
     */
    private static String normalize(String s) {
        if (TextUtils.isEmpty(s)) {
            return "";
        }
        String m = s.trim().toUpperCase(Locale.US).replace('-', ':').replace(" ", "");
        // Only bare 12-digit hex gets colons. Colon forms pass to valid unchanged, and lowercase
        // was already uppercased above.
        if (m.length() == 12 && m.indexOf(':') < 0 && m.matches("[0-9A-F]{12}")) {
            StringBuilder sb = new StringBuilder(17);
            for (int i = 0; i < 12; i += 2) {
                if (i > 0) {
                    sb.append(':');
                }
                sb.append(m, i, i + 2);
            }
            m = sb.toString();
        }
        // The result is accepted only if it is six colon-separated hex pairs and is neither the
        // all-zero address nor the 02:00:00:00:00:00 placeholder. Anything else becomes "".
        return valid(m) ? m : "";
    }

    /**
     * 一键各个方式都跑一遍（含 eth0/wlan0 双源），返回 key → 拿到的值、或该方式的异常描述。
     * 用来直接看出网口 MAC 读的哪里有问题：看 eth0 行到底报错了，还是读到了假地址。
     * 值全是原文，不过滤——这正是要用来判断「通道好不好用」的。
     */
    public static Map<String, String> probeAll(Context ctx) {
        // LinkedHashMap keeps insertion order, so the returned map lists probes in the order they
        // ran.
        Map<String, String> r = new LinkedHashMap<>();
        if (ctx != null) {
            try {
                Context a = ctx.getApplicationContext();
                if (a != null) {
                    ctx = a;
                }
            } catch (Throwable ignore) {
            }
        } else {
            // With no ctx, falls back to the reflected application context, which may still be
            // null. The context-based entries then read "(no ctx)" or "".
            ctx = appContext();
        }
        // 网口双源：看 eth0 是报错，还是拿到 02:00:...？
        r.put("eth0 NetworkInterface", fromNifRaw(ETH));
        r.put("eth0 sysfs", readFileRaw("/sys/class/net/" + ETH + "/address"));
        r.put("wlan0 NetworkInterface", fromNifRaw(WLAN));
        r.put("wlan0 sysfs", readFileRaw("/sys/class/net/" + WLAN + "/address"));
        r.put("scanNifs() first", scanNifsRaw());
        r.put("scanSysfs() first", scanSysfsRaw());
        // 无线双源
        r.put("bluetooth sysfs", readFileRaw("/sys/class/bluetooth/hci0/address"));
        r.put("BluetoothAdapter.getAddress()", bluetoothAdapterRaw(ctx));
        r.put("WifiInfo.getMacAddress()", wifiInfoRaw(ctx));
        // wifiMac may briefly switch Wi-Fi on and off on a TV, so running the probe can change
        // radio state.
        r.put("wifiMac(TV may enable)", (ctx != null) ? wifiMac(ctx) : "");
        // 厂商
        r.put("ro.mac", formatRaw(prop("ro.mac")));
        r.put("ro.wifimac", formatRaw(prop("ro.wifimac")));
        // 最终汇总（过滤后）
        r.put("hardwareMac() [filtered]", empty(hardwareMac()));
        r.put("withContext() [filtered]", empty((ctx != null) ? withContext(ctx) : ""));
        // 真实最终值：清缓存后重新走 getMac
        String prev = sMac;
        clearCache();
        r.put("getMac() [filtered]", empty(getMac()));
        // Cleared again so getMac(Context) does its own lookup instead of returning what getMac()
        // just cached.
        clearCache();
        r.put("getMac(Context) [filtered]", empty((ctx != null) ? getMac(ctx) : ""));
        // 恢复缓存（不影响诊断）
        if (!TextUtils.isEmpty(prev)) {
            synchronized (MacAddressUtils.class) {
                sMac = prev;
            }
        }
        return r;
    }

    /** SystemProperties.get(key) 反射。 */
    private static String prop(String key) {
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            // Reflective SystemProperties.get(key, "") with "" as the default; any failure also
            // returns "".
            Object o = c.getMethod("get", String.class, String.class).invoke(null, key, "");
            return (o == null) ? "" : o.toString();
        } catch (Throwable ignore) {
            return "";
        }
    }

    private static String empty(String s) {
        return (s == null) ? "" : s;
    }

    /** 读单行文件并归一化；读不到 / IO 抛错返 ""。 */
    private static String readFile(String path) {
        BufferedReader r = null;
        try {
            // Only the first line is read; the Sentry reader wraps the file read for
            // instrumentation.
            r = new BufferedReader(new SentryFileReader(path));
            String line = r.readLine();
            // normalize turns placeholder or malformed contents into "".
            return (line == null) ? "" : normalize(line);
        } catch (Throwable ignore) {
            return "";
        } finally {
            // Closing happens even after a failed read; a close error is ignored so it cannot
            // replace the result.
            if (r != null) {
                try {
                    r.close();
                } catch (Throwable ignore) {
                }
            }
        }
    }

    /** sysfs 原文。 */
    private static String readFileRaw(String path) {
        BufferedReader r = null;
        try {
            r = new BufferedReader(new SentryFileReader(path));
            String line = r.readLine();
            // Separates an empty file from a read failure, which is reported as "err:" plus the
            // exception's simple name, e.g. "err:FileNotFoundException".
            return (line == null) ? "(empty file)" : formatRaw(line);
        } catch (Throwable t) {
            return "err:" + t.getClass().getSimpleName();
        } finally {
            if (r != null) {
                try {
                    r.close();
                } catch (Throwable ignore) {
                }
            }
        }
    }

    private static String scanNifs() {
        try {
            for (NetworkInterface n : java.util.Collections.list(NetworkInterface.getNetworkInterfaces())) {
                // Loopback is skipped both by flag and by the name "lo".
                if (n.isLoopback() || "lo".equalsIgnoreCase(n.getName())) {
                    continue;
                }
                byte[] raw = n.getHardwareAddress();
                if (raw == null || raw.length != 6) {
                    continue;
                }
                String mac = format(raw);
                // An invalid or placeholder address moves on to the next interface in enumeration
                // order.
                if (valid(mac)) {
                    return mac;
                }
            }
        } catch (Throwable ignore) {
        }
        return "";
    }

    private static String scanNifsRaw() {
        try {
            for (NetworkInterface n : java.util.Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (n.isLoopback() || "lo".equalsIgnoreCase(n.getName())) {
                    continue;
                }
                byte[] raw = n.getHardwareAddress();
                if (raw == null || raw.length != 6) {
                    continue;
                }
                // Returns the first six-byte address even if it is a placeholder, tagged with its
                // interface, e.g. "wlan0=02:00:00:00:00:00".
                return n.getName() + "=" + format(raw);
            }
            return "";
        } catch (Throwable t) {
            return "err:" + t.getClass().getSimpleName();
        }
    }

    private static String scanSysfs() {
        File d = new File("/sys/class/net");
        // listFiles returns null when the directory is missing or unreadable.
        File[] ifaces = d.listFiles();
        if (ifaces == null) {
            return "";
        }
        // The first entry with a valid address wins, so the result depends on listFiles order when
        // several qualify.
        for (File iface : ifaces) {
            if ("lo".equals(iface.getName())) {
                continue;
            }
            String mac = readFile("/sys/class/net/" + iface.getName() + "/address");
            if (!TextUtils.isEmpty(mac)) {
                return mac;
            }
        }
        return "";
    }

    private static String scanSysfsRaw() {
        File d = new File("/sys/class/net");
        File[] ifaces = d.listFiles();
        if (ifaces == null) {
            return "err:listFiles";
        }
        for (File iface : ifaces) {
            if ("lo".equals(iface.getName())) {
                continue;
            }
            String raw = readFileRaw("/sys/class/net/" + iface.getName() + "/address");
            // Skips blank reads and marker strings ("err:..." or "(...)"). Unlike scanSysfs, it
            // applies no validity check, so placeholders are returned.
            if (TextUtils.isEmpty(raw) || raw.startsWith("err:") || raw.startsWith("(")) {
                continue;
            }
            return iface.getName() + "=" + raw;
        }
        return "";
    }

    private static boolean valid(String mac) {
        // Requires uppercase hex with colons, so raw input must pass through normalize or
        // formatRaw first.
        return !TextUtils.isEmpty(mac)
                && mac.length() == 17
                && mac.matches("([0-9A-F]{2}:){5}[0-9A-F]{2}")
                && !"00:00:00:00:00:00".equals(mac)
                && !"02:00:00:00:00:00".equals(mac);
    }

    private static String vendorPropMac() {
        // ro.mac is preferred; ro.wifimac is read only when ro.mac normalizes to "".
        String m = normalize(prop("ro.mac"));
        if (!TextUtils.isEmpty(m)) {
            return m;
        }
        return normalize(prop("ro.wifimac"));
    }

    /** WifiInfo.getMacAddress() 原文。 */
    @SuppressLint("HardwareIds")
    private static String wifiInfoRaw(Context ctx) {
        if (ctx == null) {
            return "(no ctx)";
        }
        try {
            // The WifiManager is taken from the application context, as in wifiMac.
            WifiManager wm = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wm == null) {
                return "(no WifiManager)";
            }
            WifiInfo info = wm.getConnectionInfo();
            if (info == null) {
                return "(null WifiInfo)";
            }
            return formatRaw(info.getMacAddress());
        } catch (Throwable t) {
            return "err:" + t.getClass().getSimpleName();
        }
    }

    // --- WiFi / 蓝牙渠道 ------------------------------------------------------

    /** Wi-Fi MAC：getConnectionInfo → TV 上临时 setWifiEnabled(true) 再读。 */
    @SuppressLint({"HardwareIds", "MissingPermission"})
    private static String wifiMac(Context ctx) {
        WifiManager wm;
        try {
            wm = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wm == null) {
                return "";
            }
        } catch (Throwable ignore) {
            return "";
        }
        String mac = fromWifiInfo(wm);
        if (!TextUtils.isEmpty(mac)) {
            return mac;
        }
        // The enable-and-reread fallback runs only on TVs; other devices stop here with "".
        if (!isTv(ctx)) {
            return "";
        }
        boolean was = false;
        try {
            // If Wi-Fi is already on, the earlier read has already failed, so it returns ""
            // without toggling. was=true also keeps the finally block from turning Wi-Fi off.
            was = wm.isWifiEnabled();
            if (was) {
                return "";
            }
            // After enabling, it waits 300 ms and then reads once more; if still empty, the result
            // is "".
            wm.setWifiEnabled(true);
            try {
                Thread.sleep(300);
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
            }
            mac = fromWifiInfo(wm);
            return (mac == null) ? "" : mac;
        } catch (Throwable ignore) {
        } finally {
            // Returns Wi-Fi to off after a read or an exception, unless it was on at the start.
            if (!was) {
                try {
                    wm.setWifiEnabled(false);
                } catch (Throwable ignore2) {
                }
            }
        }
        return "";
    }

    /** 无线通道依次试：蓝牙 → Wi-Fi → 厂商系统属性。 */
    private static String withContext(Context ctx) {
        // Tries Bluetooth, then Wi-Fi, then vendor properties; the first non-empty normalized
        // value wins.
        String m = bluetoothMac(ctx);
        if (!TextUtils.isEmpty(m)) {
            return m;
        }
        m = wifiMac(ctx);
        if (!TextUtils.isEmpty(m)) {
            return m;
        }
        return vendorPropMac();
    }

    /**
     * 真实 MAC，需要时可传 Context 帮兜底（蓝牙/Wi-Fi）。
     */
    public static String getMac(Context ctx) {
        String cached = sMac;
        if (!TextUtils.isEmpty(cached)) {
            return cached;
        }
        synchronized (MacAddressUtils.class) {
            if (!TextUtils.isEmpty(sMac)) {
                return sMac;
            }
            // Stores the caller's application context only when none is known yet, so appContext
            // and later calls reuse it.
            if (ctx != null && sApp == null) {
                try {
                    Context a = ctx.getApplicationContext();
                    sApp = (a != null) ? a : ctx;
                } catch (Throwable e) {
                    sApp = ctx;
                }
            }
            String m = hardwareMac();
            if (TextUtils.isEmpty(m)) {
                // Prefers the stored context, then the caller's, then reflection; if all are null,
                // only hardware sources were tried.
                Context tmp = (sApp != null) ? sApp : ctx;
                if (tmp == null) {
                    tmp = appContext();
                }
                if (tmp != null) {
                    m = withContext(tmp);
                }
            }
            if (m == null) {
                m = "";
            }
            if (!TextUtils.isEmpty(m)) {
                sMac = m;
            }
            return m;
        }
    }

    /**
     * Private constructor: the class holds only static members.
     */
    private MacAddressUtils() {
    }
}
