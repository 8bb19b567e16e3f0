package com.cynovia.utdid3.android.utils;

/** Int helpers of the device-id code. */
public final class IntUtils {
    private IntUtils() {
    }

    /** The 4 bytes of value, high byte first. */
    public static byte[] getBytes(int value) {
        return new byte[] {(byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value};
    }
}
