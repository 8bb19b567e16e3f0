package io.sentry.android.core;

import android.util.Log;

/** The project's log helper: c/d write errors, t/u write warnings. */
public final class d {
    private d() {
    }

    public static void c(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void d(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }

    public static void t(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void u(String tag, String msg, Throwable tr) {
        Log.w(tag, msg, tr);
    }
}
