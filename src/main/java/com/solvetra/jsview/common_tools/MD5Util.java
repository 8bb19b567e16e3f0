/*
 * Hashes bytes with the platform MD5 MessageDigest and formats the digest through Md5Utils; a
 * missing MD5 algorithm surfaces as an unchecked IllegalStateException.
 */
package com.solvetra.jsview.common_tools;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import util.Md5Utils;

public final class MD5Util {
    private MD5Util() {
    }

    /** Lower-case hex MD5 of the bytes. */
    public static String getMD5String(byte[] data) {
        try {
            return Md5Utils.toHexString(MessageDigest.getInstance("MD5").digest(data));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
