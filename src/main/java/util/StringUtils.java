package util;

import android.util.Log;

import java.net.URI;

/**
 * String builders and log helpers shared by the SDK. The builders concatenate their arguments in
 * order; the log members log the two parts joined under the given tag.
 */
public final class StringUtils {
    private StringUtils() {
    }

    public static String concat(String a, String b) {
        return a + b;
    }

    public static String concat(String a, int b) {
        return a + b;
    }

    public static String concat(String a, String b, String c) {
        return a + b + c;
    }

    /** The update server's file url: url + "/" + key + suffix. */
    public static String buildUrl(String url, String key, String suffix) {
        return url + "/" + key + suffix;
    }

    public static String buildPath(StringBuilder sb, String a, String b) {
        return sb.append(a).append(b).toString();
    }

    public static StringBuilder newBuilder(String a, String b, String c) {
        return new StringBuilder(a).append(b).append(c);
    }

    public static StringBuilder baseBuilder(String base) {
        return new StringBuilder(base);
    }

    public static String resolveRelative(String base, String rel) {
        return URI.create(base).resolve(rel).toString();
    }

    public static void warn(String a, String b, String tag) {
        Log.w(tag, a + b);
    }

    public static void logInfo(String a, String b, String tag) {
        Log.i(tag, a + b);
    }

    public static void logValue(String a, String b, String tag) {
        Log.d(tag, a + b);
    }

    public static void appendAndLog(StringBuilder sb, String b, String tag) {
        Log.d(tag, sb.append(b).toString());
    }
}
