/*
 * Stand-in for the terminal SDK's DeviceUtils (an outside library that can't be had here): the
 * device's maker and model as the platform reports them, never null.
 */
package cn.cibntv.terminalsdk.base.utils;

import android.os.Build;

public final class DeviceUtils {
    private DeviceUtils() {
    }

    public static String getManufacturer() {
        return Build.MANUFACTURER == null ? "" : Build.MANUFACTURER;
    }

    public static String getDeviceModel() {
        return Build.MODEL == null ? "" : Build.MODEL;
    }
}
