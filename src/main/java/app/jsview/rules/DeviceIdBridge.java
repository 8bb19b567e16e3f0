/*
 * Exposes device identifiers to JavaScript running in a WebView through @JavascriptInterface
 * methods. Each method reads from the stored Context when it is called. The MAC lookups delegate
 * to SystemInfo.
 */
package app.jsview.rules;

import android.content.Context;
import android.provider.Settings;
import android.webkit.JavascriptInterface;

import com.solvetra.jsview.common_tools.SystemInfo;

public final class DeviceIdBridge {
    public final Context context;

    public DeviceIdBridge(Context context_new) {
        this.context = context_new;
    }

    // 获取设备系统id
    @JavascriptInterface
    public String getAndroidId() {
        // Reads the Android ID string through the context's content resolver.
        String android_id = Settings.System.getString(
                this.context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return android_id;
    }

    // 获取设备mac地址
    @JavascriptInterface
    public String getMac() {
        Context context = this.context;
        String wire_mac = SystemInfo.getWireMac(context);
        // The wired MAC is preferred; the Wi-Fi MAC is used only when the wired value is null or
        // empty.
        if (wire_mac == null || wire_mac.isEmpty()) {
            wire_mac = SystemInfo.getWifiMac(context);
        }

        return wire_mac;
    }

    // 获取wifi mac 地址
    @JavascriptInterface
    public String getWifiMac() {
        Context context = this.context;
        return SystemInfo.getWifiMac(context);
    }

    // 获取有线 mac 地址
    @JavascriptInterface
    public String getWireMac() {
        Context context = this.context;
        return SystemInfo.getWireMac(context);
    }
}
