/*
 * Computes MD5 digests of text and writes byte arrays as lower-case hex, two digits per byte.
 */
package util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** MD5 helpers. */
public final class Md5Utils {
    private Md5Utils() {
    }

    /** Lower-case hex of bytes. */
    public static String toHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // The high nibble comes first. Byte 0x0F gives "0f" and byte -1 gives "ff", because
            // the mask drops the sign bits that the shift brings in.
            sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
        }
        return sb.toString();
    }

    /** MD5 of the UTF-8 bytes of text, as hex. */
    public static String md5Hex(String text) {
        try {
            return toHexString(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
