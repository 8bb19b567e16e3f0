package com.cynovia.utdid3.android.utils;

/** Base64 of the device-id code (flags as android.util.Base64, 2 = NO_WRAP). */
public final class Base64 {
    private Base64() {
    }

    public static String encodeToString(byte[] input, int flags) {
        return android.util.Base64.encodeToString(input, flags);
    }
}
