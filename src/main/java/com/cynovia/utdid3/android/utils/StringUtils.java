package com.cynovia.utdid3.android.utils;

/** String helpers of the device-id code. */
public final class StringUtils {
    private StringUtils() {
    }

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /** Stable per string. */
    public static int hashCode(String s) {
        return s == null ? 0 : s.hashCode();
    }
}
