/*
 * Produces identifier strings for the device and subscriber, preferring values read from the
 * telephony service and falling back to generated ones when those are unavailable. getImei tries
 * the telephony device id, then a fingerprint built from manufacturer, model and either build time
 * or Android ID, then a freshly generated value from getUniqueID. getImsi skips the fingerprint
 * step and goes straight to getUniqueID. No state is kept between calls, so each generated
 * fallback is new.
 */
package com.cynovia.utdid3.android.utils;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import cn.cibntv.terminalsdk.base.utils.DeviceUtils;

import java.util.Random;

public class PhoneInfoUtils {

    public static String getImei(Context context) {
        String imei = null;
        if (context != null) {
            // Any exception from the telephony lookup is swallowed, so a missing service or a
            // refused read leaves imei null and moves on to the fallbacks.
            try {
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                if (tm != null)
                    imei = tm.getDeviceId();
            } catch (Exception e) {
                //ignore
            }
            // The fingerprint is only tried with a non-null context because it needs the
            // application's content resolver to read the Android ID.
            if (StringUtils.isEmpty(imei)) {
                imei = getDeviceFingerprint(context);
            }
        }
        if (StringUtils.isEmpty(imei)) {
            imei = getUniqueID();
        }
        return imei;
    }

    public static String getImsi(Context context) {
        String imsi = null;
        if (context != null) {
            try {
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                if (tm != null)
                    imsi = tm.getSubscriberId();
            } catch (Exception e) {
                //ignore
            }
        }
        // Unlike getImei, there is no fingerprint step here, so a missing subscriber id is
        // replaced by a random value that changes on every call.
        if (StringUtils.isEmpty(imsi)) {
            imsi = getUniqueID();
        }
        return imsi;
    }

    public static final String getUniqueID() {
        int count = 4;
        // we generate 16 bytes data in total
        byte[] data = new byte[count * 4];

        byte[] temp = null;
        int offset = 0;

        // Seconds rather than milliseconds are used so the value fits in an int before being
        // turned into four bytes.
        int tm = (int) (System.currentTimeMillis() / 1000);
        temp = IntUtils.getBytes(tm);
        System.arraycopy(temp, 0, data, offset, 4);

        offset += 4;
        // The cast keeps only the low 32 bits of the nanosecond counter, which still varies
        // between calls made within the same second.
        int nanoTime = (int) System.nanoTime();
        temp = IntUtils.getBytes(nanoTime);
        System.arraycopy(temp, 0, data, offset, 4);

        offset += 4;
        // The two random ints fill the last eight of the sixteen bytes, after the time-based bytes
        // at offsets 0 and 4.
        int randomInt = new Random().nextInt();
        temp = IntUtils.getBytes(randomInt);
        System.arraycopy(temp, 0, data, offset, 4);

        offset += 4;
        randomInt = new Random().nextInt();
        temp = IntUtils.getBytes(randomInt);
        System.arraycopy(temp, 0, data, offset, 4);

        return Base64.encodeToString(data, android.util.Base64.NO_WRAP);
    }

    /**
     * 成成唯一设备标识
     */
    private static String getDeviceFingerprint(final Context context) {
        // When manufacturer or model is empty this empty string is returned, which sends getImei
        // on to getUniqueID.
        String fingerPrint = "";

        String manufacturer = DeviceUtils.getManufacturer();
        String model = DeviceUtils.getDeviceModel();

        // The Android ID is read up front but is only used when Build.TIME is not positive.
        String androidId = Settings.Secure.getString(context.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);

        if (!TextUtils.isEmpty(manufacturer) && !TextUtils.isEmpty(model)) {
            int hashCode = StringUtils.hashCode(manufacturer + model);
            byte[] data = IntUtils.getBytes(hashCode);

            fingerPrint = Base64.encodeToString(data, android.util.Base64.NO_WRAP);
            // Build.TIME is appended as its decimal digits, so the result is the Base64 hash text
            // followed directly by the build timestamp in milliseconds.
            if (Build.TIME > 0) {
                fingerPrint += Build.TIME;
            } else {
                fingerPrint = util.StringUtils.concat(fingerPrint, androidId);
            }
        }

        return fingerPrint;
    }
}
